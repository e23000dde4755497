/*
 * Assigns atom map numbers that pair the reactant atoms of a reaction with its product atoms.
 * prepare records numbers already on the atoms and, when few are present, pairs large common
 * substructures of reactant and product fragments. It then turns each remaining reactant atom into
 * an odometer position whose digits pick a product partner. The search loop walks digit
 * combinations with backtrack and advanceState, scores each complete one by comparing bond
 * matrices indexed by map number, and keeps the ten best; setMap then writes a stored state onto
 * the atoms. All stages share instance fields and two atom cursors, so an instance maps one
 * reaction at a time and prepare must run before the search or setMap.
 */
package beldetia.automapper;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.SSSR;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;

class AutoMapperOld {

    /**
     * Turns the common-substructure pre-pass in prepare on or off; it is on by default and still
     * subject to the pre-mapped ratio and step limit tests there.
     */
    void setUseHeuristic(boolean flag) {
        useHeuristic = flag;
    }
    private boolean useHeuristic = true;

    /**
     * Cursor over every atom of one side, fragment by fragment then atom by atom. The reactant
     * side reads the reordered reactants array, so its fragment indices match reactantMap rows and
     * composite ids, not the reaction's own reactant order; the product side reads the reaction's
     * products. Two instances exist so a helper can scan with productIter while a caller's loop is
     * parked on reactantIter, and either instance may be switched to either side.
     */
    private class RxnMoleculeAtomIterator {

        private RxnMolecule rxnMolecule;
        private boolean reactantSide;
        private int fragId = -1;
        private int atomId = -1;

        /**
         * Besides storing the reaction, it calls setGUIContracted(true) on it and rewinds; the
         * side is left as it was (product side for a new cursor).
         */
        public void setRxnMolecule(RxnMolecule reaction) {
            this.rxnMolecule = reaction;
            this.rxnMolecule.setGUIContracted(true);
            reset();
        }

        public void setReactantSide() {
            reactantSide = true;
        }

        public void setProductSide() {
            reactantSide = false;
        }

        public void setSide(boolean reactantSide) {
            this.reactantSide = reactantSide;
        }

        /**
         * Rewinds to the first atom of the first fragment on the current side; callers pick the
         * side first because this does not.
         */
        public void reset() {
            fragId = 0;
            atomId = 0;
        }

        /**
         * Reports whether getAtom may be called. Example: fragments of 3 and 2 atoms give 0:0,
         * 0:1, 0:2, 1:0, 1:1; the next call to next() leaves fragId at 2 and this returns false.
         */
        public boolean hasNext() {
            if (fragId >= (reactantSide ? rxnMolecule.getReactantCount() : rxnMolecule.getProductCount())) {
                return false;
            }
            Molecule frag = reactantSide ? reactants[fragId] : rxnMolecule.getProduct(fragId);
            if (atomId < frag.getAtomCount()) {
                return true;
            }
            return fragId + 1 < (reactantSide ? rxnMolecule.getReactantCount() : rxnMolecule.getProductCount());
        }

        public int getFragId() {
            return fragId;
        }

        public int getAtomId() {
            return atomId;
        }

        public MolAtom getAtom() {
            return reactantSide ? reactants[fragId].getAtom(atomId) : rxnMolecule.getProduct(fragId).getAtom(atomId);
        }

        public Molecule getFragment() {
            return reactantSide ? reactants[fragId] : rxnMolecule.getProduct(fragId);
        }

        /**
         * On reaching the fragment's atom count it wraps atomId to 0 and moves to the next
         * fragment.
         */
        public void next() {
            Molecule frag = reactantSide ? reactants[fragId] : rxnMolecule.getProduct(fragId);
            if (++atomId == frag.getAtomCount()) {
                atomId = 0;
                fragId++;
            }
        }
    }
    private RxnMolecule reaction = null;
    private int mappingStyle = DEFAULT_MAPPING_STYLE;
    private int mappingStrategy = DEFAULT_MAPPING_STRATEGY;
    private boolean ignoreH = false;
    private final RxnMoleculeAtomIterator reactantIter = new RxnMoleculeAtomIterator();
    private final RxnMoleculeAtomIterator productIter = new RxnMoleculeAtomIterator();
    private int productAtomCount = 0;
    private int reactantAtomCount = 0;
    /**
     * Pairs of composite ids (reactant, product) taken from numbers already on the atoms. A
     * product atom whose number has no reactant partner is stored with -1 as reactant, a reactant
     * number absent from the products with -1 as product.
     */
    private int[][] preMappedPairs = null;
    private int preMappedCount = 0;
    /**
     * Counts only reactant atoms that already carried a number; product-only numbers count in
     * preMappedCount but not here.
     */
    private int mappedAtomCount = 0;
    /**
     * Reactant/product composite id pairs accepted from the common-substructure pre-pass, filled
     * by recordMcsMapping up to mcsMappedCount.
     */
    private int[][] mcsMappedPairs = null;
    private int mcsMappedCount = 0;
    /**
     * Reserved map numbers, indexed by number. Pre-mapped and forbidden numbers are set here and
     * in usedMapsProduct; common-substructure numbers only in usedMapsProduct. This array governs
     * what setMap and restoreSavedMap keep and skip on the atoms, and lets excludeMappedAtoms tell
     * common-substructure numbers from pre-mapped ones.
     */
    private boolean[] usedMapsReactant = new boolean[MAX_MAP_INDEX];
    /**
     * Reservations used while scoring: assignMaps draws fresh numbers around them and
     * clearForbiddenMaps keeps only table entries reserved here, so pre-mapped and
     * common-substructure pairs survive from one state to the next.
     */
    private boolean[] usedMapsProduct = new boolean[MAX_MAP_INDEX];
    /**
     * Number of odometer positions built by hasProductCandidate, and the used length of state,
     * baseNumber and the other per-position arrays.
     */
    private int positionCount = 0;
    /**
     * Reactant atoms left after pre-mapped and common-substructure pairs, minus those with no
     * candidate; zero skips the search. Unmapped atoms that are not mappable are not subtracted,
     * so it can exceed positionCount.
     */
    private int searchSize = 0;
    /**
     * Bound on map numbers, set by countAtoms to the largest existing number plus the total atom
     * count plus one; it sizes the bond matrices, keepMap and the pair tables of
     * guessMappingStyle.
     */
    private int maxMapIndex = 0;
    /**
     * Last number handed out by nextFreeMap; resetMapSearch sets it to 0 so the next call returns
     * the lowest free number from 1.
     */
    private int mapSearchPos = -1;
    /**
     * prepare throws before any search when complexity() is above this.
     */
    private double complexityThreshold = DEFAULT_COMPLEXITY_THRESHOLD;
    private int stopCause;
    /**
     * Budget shared by the common-substructure pre-pass and the search; every test also requires
     * stepLimit > 0, so 0 or below means no limit.
     */
    private long stepLimit = DEFAULT_STEP_LIMIT;
    private boolean stopped = false;
    private long stepCount = 0;
    /**
     * Milliseconds allowed from startTime; -1 disables it. Only the search loop and the end of
     * runSearch check it.
     */
    private long timeLimit = -1;
    private long startTime;
    /**
     * Current odometer reading: state[i] is the digit at position i, an index into
     * valueToProductAtom[i]. backtrack validates positions up to depth and advanceState increments
     * from the deepest one.
     */
    private int[] state = null;
    /**
     * Digit count of each position: its candidate count, plus one when reactantSurplus adds a
     * no-partner digit. Positions stay sorted ascending by this value.
     */
    private int[] baseNumber = null;
    private boolean searchDone = false;
    /**
     * Deepest position reached; advanceState lowers it to -1 once every combination has been
     * tried, which ends the loop.
     */
    private int depth = 0;
    /**
     * True for a position whose element and mass number have more unmapped reactant than product
     * atoms; its last digit, baseNumber - 1, then means the reactant atom has no partner.
     */
    private boolean[] reactantSurplus = null;
    private int[] positionReactantAtom = null;
    /**
     * valueToProductAtom[i][d] is the composite id of the product atom that digit d picks at
     * position i; the no-partner digit has no meaningful entry and every reader skips it.
     */
    private int[][] valueToProductAtom = null;
    /**
     * Map number per product atom (row = product fragment, column = atom index) for the state
     * being scored; these tables never touch the atoms, and 0 means no number yet.
     */
    private int[][] productMap = null;
    /**
     * Same as productMap for reactants, with rows in the order of the reactants array.
     */
    private int[][] reactantMap = null;
    private int[] tmpCandidates = null;
    /**
     * Strictly lower-triangular matrix over pairs of map numbers: numbers a > b sit at
     * (a-1)*(a-2)/2 + (b-1), so 5 and 3 go to slot 8. Entries hold a bond value, 8 for two
     * unbonded atoms of one fragment, or WIDOWSCORE.
     */
    private int[] reactantMapMatrix = null;
    private int[] productMapMatrix = null;
    /**
     * Copies of state for the best states found, kept in step with scores and steps by
     * addScoredMap; row 0 is the best.
     */
    private int[][] savedStates = null;
    private float[] scores = null;
    private int mapCount = 0;
    /**
     * stepCount at the moment each saved state was stored; only dump reads it.
     */
    private long[] steps = null;
    /**
     * Replaced by a new matcher in setupMcs for every reactant/product pair tried.
     */
    private MCSOld mcs = null;
    private final BondClassifier ringClassifier = new BondClassifier();
    /**
     * True when reactants and products have the same total smallest-set ring count; setupMcs uses
     * it to decide whether ring bonds may break.
     */
    private boolean equalRingCount = false;
    private long endTime;
    // bond matrix value for map index pairs without any entry
    private static final int WIDOWSCORE = 9;
    /**
     * The reaction's reactants with ring-containing ones first; every reactant-side fragment index
     * in this class refers to this order.
     */
    Molecule[] reactants;

    /**
     * A reaction gets a fresh mapper with the given style; any other molecule gets idiotMap. An
     * RgMolecule first has its root mapped by a recursive call and then still goes through the
     * test below itself.
     */
    public static void map(Molecule mol, int mappingStyle) throws ReactionMappingException {
        if ((Object) mol instanceof RgMolecule) {
            map(((RgMolecule) (Object) mol).getRoot(), mappingStyle);
        }
        if (mol instanceof RxnMolecule) {
            AutoMapperOld am = new AutoMapperOld();
            am.setMappingStyle(mappingStyle);
            am.map((RxnMolecule) mol);
        } else {
            idiotMap(mol);
        }
    }

    /**
     * Gives each unmapped atom the next number above the last one handed out, skipping numbers
     * already present. Example: maps 0, 2, 0, 0 give maxIndex 2 with 2 occupied; the first zero
     * gets 1, the next skips 2 and gets 3, the last gets 4 because free has passed maxIndex.
     */
    private static void idiotMap(Molecule mol) {
        int maxIndex = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int val = mol.getAtom(i).getAtomMap();
            if (val != 0 && val > maxIndex) {
                maxIndex = val;
            }
        }
        boolean[] occupied = new boolean[maxIndex + 1];
        for (int i = 0; maxIndex != 0 && i < mol.getAtomCount(); i++) {
            int val = mol.getAtom(i).getAtomMap();
            if (val != 0) {
                occupied[val] = true;
            }
        }
        int free = 1;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtomMap() == 0) {
                while (free <= maxIndex && occupied[free]) {
                    free++;
                }
                mol.getAtom(i).setAtomMap(free++);
            }
        }
    }

    /**
     * Clears both reservation arrays so a new mapper starts with no reserved numbers.
     */
    public AutoMapperOld() {
        resetMapUsage();
    }

    public void setMappingStyle(int mappingStyle) {
        this.mappingStyle = mappingStyle;
    }

    @Deprecated
    public void setMappingMode(int mappingStyle) {
        setMappingStyle(mappingStyle);
    }

    public void setMappingStrategy(int mappingStrategy) {
        this.mappingStrategy = mappingStrategy;
    }

    public void setIgnoreH(boolean ignoreH) {
        this.ignoreH = ignoreH;
    }

    public void setComplexityThreshold(float complexityThreshold) {
        this.complexityThreshold = complexityThreshold;
    }

    public void setStepCountLimit(long steplimit) {
        this.stepLimit = steplimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Accepts MappingStyle with a style name or TimeLimit with milliseconds, both compared
     * case-insensitively. Returns false for any other name or style value; a TimeLimit value
     * Long.parseLong cannot read throws NumberFormatException. CHANGING selects the default style
     * value.
     */
    public boolean setOption(String name, String value) {
        if (name.equalsIgnoreCase("MappingStyle")) {
            if (value.equalsIgnoreCase("CHANGING")) {
                this.setMappingStyle(DEFAULT_MAPPING_STYLE);
            } else if (value.equalsIgnoreCase("MATCHING")) {
                this.setMappingStyle(MATCHING);
            } else if (value.equalsIgnoreCase("COMPLETE")) {
                this.setMappingStyle(COMPLETE);
            } else if (value.equalsIgnoreCase("DAYLIGHT")) {
                this.setMappingStyle(DAYLIGHT);
            } else if (value.equalsIgnoreCase("BELDETIA")) {
                this.setMappingStyle(BELDETIA);
            } else if (value.equalsIgnoreCase("ORPHANS")) {
                this.setMappingStyle(ORPHANS);
            } else {
                return false;
            }
            return true;
        }
        if (name.equalsIgnoreCase("TimeLimit")) {
            this.setTimeLimit(Long.parseLong(value));
            return true;
        }

        return false;
    }

    /**
     * The outcome lands in savedStates, mapCount and stopCause, not on the atoms, until setMap is
     * called.
     */
    public void setReaction(RxnMolecule reaction) throws ReactionMappingException {
        initReaction(reaction);
        runSearch();
    }

    public int getlastStopCause() {
        return stopCause;
    }

    /**
     * Level 0 gives an empty string, level 1 only the duration of the last run, any higher level
     * adds the step count and a sentence for the stop cause. Before any run both times are 0, so
     * the duration reads 0ms.
     */
    public String getDiagnosticMessage(int diagnosticsLevel) {
        if (diagnosticsLevel == 0) {
            return "";
        }
        StringBuilder message = new StringBuilder("Last mapping took ");
        message.append((endTime - startTime));
        message.append("ms.");
        if (diagnosticsLevel == 1) {
            return message.toString();
        }
        message.append(" step count = ");
        message.append(stepCount);
        message.append('.');
        switch (stopCause) {
            case STOP_FOUND:
                message.append(" Optimal mapping was found.");
                break;
            case STOP_STEPLIMIT:
                message.append(" Maximum allowed step count limit was reached, no optimal solution was found.");
                break;
            case STOP_NOTFOUND:
                message.append(" No solution was found.");
                break;
            case STOP_TIMELIMIT:
                message.append(" Maximum allowed time limit was reached, no optimal solution was found.");
                break;
            default:
                message.append(" Last mapping stopped for an unknown reason.");
        }
        return message.toString();
    }

    /**
     * The limit is MAX_FRAGMENT, the row count of productMap and reactantMap.
     */
    private void initReaction(RxnMolecule reaction) throws ReactionMappingException {
        if (reaction.getReactantCount() > MAX_FRAGMENT || reaction.getProductCount() > MAX_FRAGMENT) {
            throw new ReactionMappingException("RxnMolecule too big: at most 10 reactants/products per reaction are allowed.");
        }
        this.reaction = reaction;
        // Binding both cursors rewinds them. The reactant side reads the reactants array at each
        // call, so it works only after prepare has filled it.
        reactantIter.setRxnMolecule(this.reaction);
        productIter.setRxnMolecule(this.reaction);
    }

    /**
     * Runs prepare, then enumerates odometer states unless nothing is left to pair, the style is
     * ORPHANS or there are no product atoms. Each complete valid state is scored and stored; a
     * step or time limit ends the loop early with the best states found so far.
     */
    private void runSearch() throws ReactionMappingException {
        startTime = System.currentTimeMillis();
        stopCause = STOP_UNKONW;
        prepare();
        // prepare sets stopped only when the pre-pass ran out of steps, and then returns with
        // searchSize still 0, so this run takes the no-search path below with the step-limit cause
        // kept.
        if (stopped) {
            stopCause = STOP_STEPLIMIT;
        }
        if (searchSize != 0 && productAtomCount != 0 && mappingStyle != ORPHANS) {
            searchDone = false;
            depth = 0;
            while (!searchDone && !stopped) {
                // backtrack returns true only for a full valid state; it is scored and offered to
                // the best-ten list before advanceState moves on.
                if (backtrack()) {
                    addScoredMap(scoreState());
                    stepCount++;
                    stopped = stepCount > stepLimit && stepLimit > 0;
                    // Time is checked only after a complete state is scored; breaking here skips
                    // advanceState and leaves the loop at once.
                    if (timeLimit != -1 && System.currentTimeMillis() - startTime > timeLimit) {
                        stopCause = STOP_TIMELIMIT;
                        break;
                    }
                }
                advanceState();
            }
            // DAYLIGHT, and MATCHING with the same value, clears numbers on the atoms that appear
            // on one side only.
            if (mappingStyle == DAYLIGHT) {
                removeInvalidMaps();
            }
            endTime = System.currentTimeMillis();
            if (stopped) {
                stopCause = STOP_STEPLIMIT;
            } else if (timeLimit != -1 && System.currentTimeMillis() - startTime > timeLimit) {
                stopCause = STOP_TIMELIMIT;
            }
            // No limit was hit, so the outcome depends only on whether any state was stored.
            if (stopCause == STOP_UNKONW) {
                stopCause = mapCount > 0 ? STOP_FOUND : STOP_NOTFOUND;
            }
            return;
        }
        if (mappingStyle == DAYLIGHT) {
            removeInvalidMaps();
        }
        // Stores the all-zero state so setMap(0) has something to restore. mapCount becomes at
        // least 1, so this path reports STOP_FOUND unless the MCS pre-pass hit the step limit.
        addScoredMap(0);
        endTime = System.currentTimeMillis();
        if (stopCause == STOP_UNKONW) {
            stopCause = mapCount > 0 ? STOP_FOUND : STOP_NOTFOUND;
        }
    }

    /**
     * Infers which style produced the numbers already on the reaction by mapping it completely and
     * comparing. UNMAPPED means no pre-existing number; UNKNOWN means a number sits on three or
     * more atoms, a complete mapping splits an input pair, or no rule below fits. Input numbers
     * are restored before returning, but the mapper keeps COMPLETE as its style.
     */
    public int guessMappingStyle(RxnMolecule reaction) throws ReactionMappingException {
        initReaction(reaction);
        prepare();
        if (preMappedCount == 0) {
            return UNMAPPED;
        }
        // Indexed by map number; maxMapIndex exceeds every number present, so each has a row.
        int[][] mapsInputReaction = new int[maxMapIndex + 1][2];
        int mappedAtomCount = collectMapPairs(mapsInputReaction);
        if (mappedAtomCount == -1) {
            return UNKNOWN;
        }
        // With numbers and reservations cleared, map assigns every number itself; the loop below
        // then tests whether each input pair still shares one.
        clearAllMaps(reaction);
        resetMapUsage();
        setMappingStyle(COMPLETE);
        map(reaction);
        // Rows with both columns set are input pairs; if the complete mapping gives their atoms
        // different numbers, the input pairing is not one this mapper produces.
        for (int i = 0; i < mapsInputReaction.length; ++i) {
            if (mapsInputReaction[i][0] != -1 && mapsInputReaction[i][1] != -1) {
                if (reaction.getAtom(mapsInputReaction[i][0]).getAtomMap() != reaction.getAtom(mapsInputReaction[i][1]).getAtomMap()) {
                    restoreMap(reaction, mapsInputReaction);
                    return UNKNOWN;
                }
            }
        }
        int[][] mapsOutputReaction = new int[maxMapIndex + 1][2];
        collectMapPairs(mapsOutputReaction);
        // Restoring before counting matters: getAtomMap below must read the input numbers of the
        // atoms left alone by the complete mapping.
        restoreMap(reaction, mapsInputReaction);
        int singleAtoms = 0;
        int preMappedSingleAtoms = 0;
        int unmappedSingleAtoms = 0;
        for (int i = 0; i < mapsOutputReaction.length; ++i) {
            // A single atom is one whose number is carried by no other atom after complete
            // mapping. If all such atoms were mapped in the input the result is BELDETIA; if none
            // were, DAYLIGHT.
            if (mapsOutputReaction[i][0] != -1 && mapsOutputReaction[i][1] == -1) {
                ++singleAtoms;
                if (reaction.getAtom(mapsOutputReaction[i][0]).getAtomMap() != 0) {
                    ++preMappedSingleAtoms;
                } else {
                    ++unmappedSingleAtoms;
                }
            }
        }
        if (singleAtoms != 0 && singleAtoms == preMappedSingleAtoms) {
            return BELDETIA;
        }
        if (singleAtoms != 0 && singleAtoms == unmappedSingleAtoms) {
            return DAYLIGHT;
        }
        // No atom ended up alone: BELDETIA if the input numbered every atom of the reaction,
        // EITHER otherwise.
        if (singleAtoms == 0) {
            if (mappedAtomCount == reaction.getAtomCount()) {
                return BELDETIA;
            } else {
                return EITHER;
            }
        }
        return UNKNOWN;
    }

    /**
     * Uses the reaction's flat atom indexing, the same indexing the pair tables here hold.
     */
    private static void clearAllMaps(RxnMolecule reaction) {
        for (int i = 0; i < reaction.getAtomCount(); ++i) {
            reaction.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * Fills mapPairs[n] with the flat indices of the first and second atom carrying number n, -1
     * where absent. Returns the count of numbered atoms, or -1 as soon as a third atom shares a
     * number. Example: numbers 1, 0, 1, 2 give row 1 = {0, 2}, row 2 = {3, -1} and result 3.
     * mapPairs needs a row above the largest number.
     */
    private int collectMapPairs(int[][] mapPairs) {
        for (int[] mapPair : mapPairs) {
            mapPair[1] = -1;
            mapPair[0] = -1;
        }
        int mappedAtomCount = 0;
        for (int i = 0; i < reaction.getAtomCount(); ++i) {
            int mapNumber = reaction.getAtom(i).getAtomMap();
            if (mapNumber != 0) {
                ++mappedAtomCount;
                if (mapPairs[mapNumber][0] == -1) {
                    mapPairs[mapNumber][0] = i;
                } else if (mapPairs[mapNumber][1] == -1) {
                    mapPairs[mapNumber][1] = i;
                } else {
                    return -1;
                }
            }
        }
        return mappedAtomCount;
    }

    /**
     * Writes back a table from collectMapPairs after clearing all numbers, so atoms numbered in
     * between lose theirs; row i restores number i.
     */
    private static void restoreMap(RxnMolecule reaction, int[][] mapPairs) {
        clearAllMaps(reaction);
        for (int i = 0; i < mapPairs.length; ++i) {
            if (mapPairs[i][0] != -1) {
                reaction.getAtom(mapPairs[i][0]).setAtomMap(i);
                if (mapPairs[i][1] != -1) {
                    reaction.getAtom(mapPairs[i][1]).setAtomMap(i);
                }
            }
        }
    }

    /**
     * Reserves a number on both sides so nextFreeMap skips it and restoreSavedMap keeps atoms that
     * carry it. map(RxnMolecule) calls resetMapUsage afterwards, so a reservation covers one
     * mapping; the number must be below MAX_MAP_INDEX.
     */
    public void setForbiddenMap(int map) {
        usedMapsReactant[map] = true;
        usedMapsProduct[map] = true;
    }

    /**
     * Searches, writes the best stored state onto the atoms and returns the STOP_ code. It throws
     * only for COMPLETE or DAYLIGHT when no state was stored and nothing was paired beforehand
     * although both sides have atoms.
     */
    public int map(RxnMolecule reaction) throws ReactionMappingException {
        setReaction(reaction);
        if (getMapCount() == 0 && preMappedCount + mcsMappedCount == 0 && productAtomCount != 0 && reactantAtomCount != 0
                && (mappingStyle == COMPLETE || mappingStyle == DAYLIGHT)) {
            throw new ReactionMappingException("No valid mapping found.", null);
        }
        // Index 0 is the best stored state; resetMapUsage afterwards drops pre-mapped and
        // forbidden reservations, so the next mapping starts without them.
        setMap(0);
        resetMapUsage();
        return stopCause;
    }

    /**
     * Like map(RxnMolecule), but the atoms and reservations stay untouched unless setAtomMaps is
     * true or the search reported STOP_FOUND.
     */
    public int map(RxnMolecule reaction, boolean setAtomMaps) throws ReactionMappingException {
        setReaction(reaction);
        if (getMapCount() == 0 && preMappedCount + mcsMappedCount == 0 && productAtomCount != 0 && reactantAtomCount != 0
                && (mappingStyle == COMPLETE || mappingStyle == DAYLIGHT)) {
            throw new ReactionMappingException("No valid mapping found.");
        }
        if (setAtomMaps || stopCause == STOP_FOUND) {
            setMap(0);
            resetMapUsage();
        }
        return stopCause;
    }

    /**
     * Maps with the default style, strategy and limits.
     */
    public static void mapReaction(RxnMolecule reaction) throws ReactionMappingException {
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.map(reaction);
    }

    public int getMapCount() {
        return mapCount;
    }

    /**
     * index selects a stored state, 0 being the best score, and must be below getMapCount. Saved
     * pairs are restored first, then every remaining candidate atom gets its own number, reactant
     * side first. DAYLIGHT stops before that step, so unpaired atoms stay unmapped. CHANGING,
     * which shares its value with BELDETIA, then prunes unchanged atoms.
     */
    public void setMap(int index) {
        // Numbering restarts from 1 on each call, so setMap with the same index writes the same
        // numbers.
        resetMapSearch();
        if (mappingStyle != ORPHANS) {
            restoreSavedMap(index);
        }

        if (mappingStyle == DAYLIGHT) {
            return;
        }

        // reactantIter walks the product side here as well; every atom still without a number gets
        // its own from the same counter, continuing after the reactant side.
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom a = reactantIter.getAtom();
            if (isMapCandidate(a)) {
                a.setAtomMap(nextFreeMap(usedMapsReactant));
            }
            reactantIter.next();
        }

        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom a = reactantIter.getAtom();
            if (isMapCandidate(a)) {
                a.setAtomMap(nextFreeMap(usedMapsReactant));
            }
            reactantIter.next();
        }

        if (mappingStyle == CHANGING) {
            removeUnmatchedMaps();
        }
    }

    /**
     * Clears each reactant number absent from all products and each product number absent from all
     * reactants. Each lookup rescans the other side with productIter.
     */
    private void removeInvalidMaps() {
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (ai.getAtomMap() != 0 && findProductAtom(ai.getAtomMap()) == -1) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (ai.getAtomMap() != 0 && findReactantAtom(ai.getAtomMap()) == -1) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }
    }

    /**
     * An atom takes a number only if it has none, is not hydrogen when ignoreH is set, and its
     * atomic number is not 137.
     */
    private boolean isMapCandidate(MolAtom a) {
        return a.getAtomMap() == 0 && (!ignoreH || a.getAtno() != 1) && a.getAtno() != 137;
    }

    /**
     * First clears, on both sides, every number not reserved in usedMapsReactant, so numbers from
     * an earlier setMap do not pile up. Then it numbers each paired position of the chosen state
     * and finally the common-substructure pairs, all from one counter.
     */
    private void restoreSavedMap(int state) {
        reactantIter.setReactantSide();
        reactantIter.reset();

        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (!usedMapsReactant[ai.getAtomMap()]) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (!usedMapsReactant[ai.getAtomMap()]) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }

        if (productAtomCount > 0 && reactantAtomCount > 0) {
            int[] currentState = savedStates[state];
            for (int i = 0; i < positionCount; i++) {
                // Positions on their no-partner digit get no number here; setMap later numbers
                // that reactant atom alone, except under DAYLIGHT.
                if (!reactantSurplus[i] || currentState[i] != baseNumber[i] - 1) {
                    int reactantAtom = positionReactantAtom[i];
                    Molecule reactantFrag = reactants[compositeIdToFragId(reactantAtom)];
                    reactantAtom = compositeIdToAtomId(reactantAtom);
                    // The number is drawn before the candidate check, so a position whose reactant
                    // atom is not a candidate still uses one up.
                    int map = nextFreeMap(usedMapsReactant);
                    MolAtom ai = reactantFrag.getAtom(reactantAtom);
                    if (isMapCandidate(ai)) {
                        ai.setAtomMap(map);
                    }
                    int productAtom = valueToProductAtom[i][currentState[i]];
                    Molecule productFrag;
                    if (compositeIdToFragId(productAtom) != -1) {
                        productFrag = reaction.getProduct(compositeIdToFragId(productAtom));
                        productAtom = compositeIdToAtomId(productAtom);
                        ai = productFrag.getAtom(productAtom);
                        if (isMapCandidate(ai)) {
                            ai.setAtomMap(map);
                        }
                    }
                }
            }
        }
        // Common-substructure pairs are numbered last and written without the candidate check.
        for (int i = 0; i < mcsMappedCount; ++i) {
            Molecule reactantFrag = reactants[compositeIdToFragId(mcsMappedPairs[i][0])];
            int map = nextFreeMap(usedMapsReactant);
            MolAtom aq = reactantFrag.getAtom(compositeIdToAtomId(mcsMappedPairs[i][0]));
            MolAtom at = reaction.getProduct(compositeIdToFragId(mcsMappedPairs[i][1])).getAtom(compositeIdToAtomId(mcsMappedPairs[i][1]));
            aq.setAtomMap(map);
            at.setAtomMap(map);
        }
    }

    /**
     * Keeps maps of reactant atoms that isLocallyChanged reports as changed, plus product maps
     * with no reactant partner. Every other number is cleared on both sides. keepMap is indexed by
     * map number, so numbers must stay below maxMapIndex.
     */
    private void removeUnmatchedMaps() {
        // Indexed directly by number, so every number on the atoms must be below maxMapIndex.
        boolean[] keepMap = new boolean[maxMapIndex];
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (ai.getAtomMap() != 0) {
                // A reactant number is kept when its atom has no product partner or differs from
                // it in bond count, bond types, neighbour elements or neighbour numbers.
                if (isLocallyChanged(reactantIter.getFragment(), reactantIter.getAtomId())) {
                    keepMap[ai.getAtomMap()] = true;
                }
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (ai.getAtomMap() != 0) {
                // This lookup moves productIter only, so the reactantIter walk keeps its place.
                if (findReactantAtom(ai.getAtomMap()) == -1) {
                    keepMap[ai.getAtomMap()] = true;
                }
            }
            reactantIter.next();
        }
        // Second pass clears every unmarked number on both sides; number 0 is never marked, so
        // unnumbered atoms simply stay 0.
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (!keepMap[ai.getAtomMap()]) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            MolAtom ai = reactantIter.getAtom();
            if (!keepMap[ai.getAtomMap()]) {
                ai.setAtomMap(0);
            }
            reactantIter.next();
        }
    }

    /**
     * Builds reactantMap and productMap for the current state without touching the atoms. Reserved
     * entries survive clearForbiddenMaps, each paired position gets one fresh number for both
     * atoms, and every atom still at 0 gets its own, so the bond matrices see each atom under a
     * distinct number unless it is paired.
     */
    private void assignMaps() {
        clearForbiddenMaps();
        resetMapSearch();
        for (int i = 0; i < positionCount; i++) {
            if (!reactantSurplus[i] || state[i] != baseNumber[i] - 1) {
                int reactantAtom = positionReactantAtom[i];
                int reactantFrag = compositeIdToFragId(reactantAtom);
                reactantAtom = compositeIdToAtomId(reactantAtom);
                // Drawn against usedMapsProduct, so pre-mapped, forbidden and common-substructure
                // numbers are skipped.
                int map = nextFreeMap(usedMapsProduct);
                reactantMap[reactantFrag][reactantAtom] = map;
                int productAtom = valueToProductAtom[i][state[i]];
                int productFrag = compositeIdToFragId(productAtom);
                if (productFrag != -1) {
                    productAtom = compositeIdToAtomId(productAtom);
                    productMap[productFrag][productAtom] = map;
                }
            }
        }
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            int reactantFrag = reactantIter.getFragId();
            int reactantAtom = reactantIter.getAtomId();
            if (reactantMap[reactantFrag][reactantAtom] == 0) {
                reactantMap[reactantFrag][reactantAtom] = nextFreeMap(usedMapsProduct);
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            int productFrag = reactantIter.getFragId();
            int productAtom = reactantIter.getAtomId();
            if (productMap[productFrag][productAtom] == 0) {
                productMap[productFrag][productAtom] = nextFreeMap(usedMapsProduct);
            }
            reactantIter.next();
        }
    }

    /**
     * Zeroes every table entry whose number is not reserved in usedMapsProduct, which removes the
     * numbers of the previous state.
     */
    private void clearForbiddenMaps() {
        for (int i = 0; i < MAX_FRAGMENT; i++) {
            for (int j = 0; j < productAtomCount; j++) {
                if (!usedMapsProduct[productMap[i][j]]) {
                    productMap[i][j] = 0;
                }
            }
            for (int j = 0; j < reactantAtomCount; j++) {
                if (!usedMapsProduct[reactantMap[i][j]]) {
                    reactantMap[i][j] = 0;
                }
            }
        }
    }

    private void resetMapUsage() {
        for (int i = 0; i < MAX_MAP_INDEX; i++) {
            usedMapsReactant[i] = false;
            usedMapsProduct[i] = false;
        }
    }

    /**
     * Compares a numbered reactant atom with the first product atom of the same number.
     * findProductAtom leaves productIter on that partner, which is how its fragment is found here.
     */
    private boolean isLocallyChanged(Molecule frag, int atom) {
        int productAtom = findProductAtom(frag.getAtom(atom).getAtomMap());
        if (productAtom == -1) {
            return true;
        }
        productAtom = compositeIdToAtomId(productAtom);
        Molecule productFrag = productIter.getFragment();
        if (frag.getAtom(atom).getBondCount() != productFrag.getAtom(productAtom).getBondCount()) {
            return true;
        }
        // Bond types index this array, so they must be below 15.
        int[] atomBondOrder = new int[15];
        int maxBondOrder = countBondsByOrder(frag, atom, atomBondOrder);
        int[] atomCorrespondingBondOrder = new int[15];
        countBondsByOrder(productFrag, productAtom, atomCorrespondingBondOrder);
        // Only types up to the reactant's highest are compared; bond counts already match, so
        // equal counts there mean the product has no higher type either.
        for (int i = 0; i <= maxBondOrder; ++i) {
            if (atomBondOrder[i] != atomCorrespondingBondOrder[i]) {
                return true;
            }
        }
        // Eight slots, so at most eight bonds per atom; slots past the bond count stay 0 on both
        // sides.
        int[] atno1 = new int[8];
        getNeighsSortedByType(frag, atom, atno1);
        int[] atno2 = new int[8];
        getNeighsSortedByType(productFrag, productAtom, atno2);
        for (int i = 0; i < 8; ++i) {
            if (atno1[i] != atno2[i]) {
                return true;
            }
        }
        int[] map1 = new int[8];
        getNeighsSortedByMap(frag, atom, map1);
        int[] map2 = new int[8];
        getNeighsSortedByMap(productFrag, productAtom, map2);
        for (int i = 0; i < 8; ++i) {
            if (map1[i] != map2[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the atom's bonds by getType into the array and returns the highest type seen, 0 for
     * an atom without bonds.
     */
    private static int countBondsByOrder(Molecule frag, int atom, int[] atomBondOrder) {
        int maxBondOrder = 0;
        MolAtom a = frag.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            ++atomBondOrder[b.getType()];
            if (b.getType() > maxBondOrder) {
                maxBondOrder = b.getType();
            }
        }
        return maxBondOrder;
    }

    /**
     * The neighbour is the end of each bond that is not this atom; sorting the first bondCount
     * entries makes the list independent of bond order.
     */
    private static void getNeighsSortedByType(Molecule frag, int atom, int[] atno) {
        MolAtom a = frag.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            atno[i] = (b.getAtom1() == frag.getAtom(atom) ? b.getAtom2() : b.getAtom1()).getAtno();
        }
        Arrays.sort(atno, 0, a.getBondCount());
    }

    /**
     * The neighbour is the end whose map number differs from this atom's; sorted, the list can be
     * compared entry by entry with the partner's.
     */
    private static void getNeighsSortedByMap(Molecule frag, int atom, int[] maps) {
        MolAtom a = frag.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            maps[i] = (b.getAtom1().getAtomMap() == a.getAtomMap() ? b.getAtom2() : b.getAtom1()).getAtomMap();
        }
        Arrays.sort(maps, 0, a.getBondCount());
    }

    /**
     * The decrement makes the loop re-validate the current depth first, then extend one position
     * at a time until the last one is valid or one fails; on failure depth stays at the failing
     * position for advanceState. With no positions depth starts at -1, equal to positionCount - 1,
     * so the empty state counts as complete. Each step adds two to stepCount, here and in
     * isValidPosition.
     */
    private boolean backtrack() {
        boolean ok = true;
        depth--;
        while (ok && depth != positionCount - 1 && !stopped) {
            depth++;
            stopped = ++stepCount > stepLimit && stepLimit > 0;
            ok = isValidPosition();
        }
        return ok;
    }

    /**
     * A position is valid when it has no digits, when it chose its no-partner digit, or when no
     * shallower position with a partner picked the same product atom. Example: positions 0 and 1
     * both picking product atom 0:3 make position 1 invalid.
     */
    private boolean isValidPosition() {
        stepCount++;

        if (baseNumber[depth] == 0) {
            return true;
        }
        if (baseNumber[depth] - 1 == state[depth] && reactantSurplus[depth]) {
            return true;
        }
        for (int i = 0; i < depth; i++) {
            if (!reactantSurplus[i] || state[i] != baseNumber[i] - 1) {
                try {
                    if (valueToProductAtom[i][state[i]] == valueToProductAtom[depth][state[depth]]) {
                        return false;
                    } else {
                        continue;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Odometer increment: a digit at its maximum resets to 0 and carries to the shallower
     * position; the first digit below maximum is incremented. Example: bases 2 and 3 at depth 1
     * with state {0, 2} become {1, 0} at depth 0. A carry past position 0 leaves depth at -1 and
     * searchDone true.
     */
    private void advanceState() {
        searchDone = true;
        while (searchDone && depth != -1) {
            if (state[depth] == baseNumber[depth] - 1) {
                state[depth] = 0;
                depth--;
            } else {
                state[depth]++;
                searchDone = false;
            }
        }
    }

    /**
     * Scores 0 for identical matrices and loses a point per differing pair entry plus the summed
     * per-number difference in bond count. Example: one new bond between numbers 1 and 2 of the
     * same reactant fragment, nothing else changed, costs 1 for the pair and 1 at each end, so -3;
     * a bond changing only its type costs 1.
     */
    private float scoreState() {
        assignMaps();
        int halfDiff = 0;
        float result = 0;
        fillReactantMatrix();
        fillProductMatrix();
        for (int i = 0; i < reactantMapMatrix.length; ++i) {
            // 8 marks two atoms of one fragment without a bond and WIDOWSCORE two atoms of
            // different fragments, so pairs that share a fragment on one side only also differ and
            // cost a point each.
            if (productMapMatrix[i] != reactantMapMatrix[i]) {
                result -= 1;
            }
        }

        // per map index, compare the number of real bonds (entries below 8) on both sides
        for (int i = 0; i < maxMapIndex; ++i) {
            int a = 0;
            int b = 0;
            int reactantPos;
            int productPos;
            for (int j = 0; j < i; ++j) {
                // The first loop reads row i, the second column i of every later row, so together
                // they visit each pair that includes index i.
                reactantPos = i * (i - 1) / 2 + j;
                productPos = i * (i - 1) / 2 + j;
                if (productMapMatrix[productPos] < 8) {
                    ++a;
                }
                if (reactantMapMatrix[reactantPos] < 8) {
                    ++b;
                }
            }
            for (int j = i + 1; j < maxMapIndex; ++j) {
                reactantPos = j * (j - 1) / 2 + i;
                productPos = j * (j - 1) / 2 + i;
                if (productMapMatrix[productPos] < 8) {
                    ++a;
                }
                if (reactantMapMatrix[reactantPos] < 8) {
                    ++b;
                }
            }
            halfDiff += Math.abs(a - b);
        }
        result -= halfDiff;
        return result;
    }

    private void fillReactantMatrix() {
        fillBondMatrix(true);
    }

    private void fillProductMatrix() {
        fillBondMatrix(false);
    }

    /**
     * Resets the side's matrix to WIDOWSCORE, then writes every atom pair within each fragment
     * under their map numbers: 8 when the bond table has no bond, otherwise the low four bits of
     * the bond's flags. assignMaps must have numbered every atom first.
     */
    private void fillBondMatrix(boolean reactantSide) {
        clearMatrix(reactantSide);
        Molecule frag;
        int fragCount = reactantSide ? reaction.getReactantCount() : reaction.getProductCount();
        for (int i = 0; i < fragCount; i++) {
            frag = reactantSide ? reactants[i] : reaction.getProduct(i);
            BondTable table = frag.getBondTable();
            for (int j = 0; j < table.getAtomCount(); j++) {
                for (int k = 0; k < j; k++) {
                    int bondIndex = table.getBondIndex(j, k);
                    if (bondIndex == -1) {
                        setMatrixEntry(reactantSide, i, j, k, 8);
                    } else {
                        setMatrixEntry(reactantSide, i, j, k, frag.getBond(bondIndex).getFlags() & 0x000f);
                    }
                }
            }
        }
    }

    private void clearMatrix(boolean reactantSide) {
        int[] map = reactantSide ? reactantMapMatrix : productMapMatrix;
        for (int i = 0; i < map.length; ++i) {
            map[i] = WIDOWSCORE;
        }
    }

    /**
     * Turns both map numbers into 0-based indices and stores under the larger one's row. Example:
     * numbers 3 and 5 become 2 and 4 and land at 4*3/2+2 = 8; swapping from and to gives the same
     * slot.
     */
    private void setMatrixEntry(boolean reactantSide, int frag, int from, int to, int value) {
        int i = reactantSide ? reactantMap[frag][from] : productMap[frag][from];
        int j = reactantSide ? reactantMap[frag][to] : productMap[frag][to];
        int[] matrix = reactantSide ? reactantMapMatrix : productMapMatrix;
        if (--i < --j) {
            matrix[j * (j - 1) / 2 + i] = value;
        } else {
            matrix[i * (i - 1) / 2 + j] = value;
        }
    }

    /**
     * Keeps at most MAX_MAP_STORED states sorted by descending score. The >= puts a new
     * state after earlier ones with the same score, so the first state found wins a tie. When the
     * list is full, the last slot is dropped before the insert.
     */
    private void addScoredMap(float score) {
        int insertPoint = 0;
        // Because the tenth entry is dropped before the search for a slot, a new state always gets
        // one, even when it scores below the dropped entry.
        if (mapCount == MAX_MAP_STORED) {
            mapCount--;
        }
        while (insertPoint < mapCount && scores[insertPoint] >= score) {
            insertPoint++;
        }
        for (int i = mapCount; i > insertPoint; i--) {
            scores[i] = scores[i - 1];
            steps[i] = steps[i - 1];
            System.arraycopy(savedStates[i - 1], 0, savedStates[i], 0, savedStates[i - 1].length);
        }
        scores[insertPoint] = score;
        steps[insertPoint] = stepCount;
        System.arraycopy(state, 0, savedStates[insertPoint], 0, state.length);
        mapCount++;
    }

    /**
     * Resets per-run counters, orders reactants, sizes the working arrays, records pre-existing
     * numbers and may run the common-substructure pre-pass. It then builds one odometer position
     * per remaining mappable reactant atom with a candidate and rejects the reaction if the
     * product of digit counts exceeds complexityThreshold. It returns early with searchSize 0 if
     * the pre-pass ran out of steps, and without positions for ORPHANS or when nothing is left.
     */
    private void prepare() throws ReactionMappingException {
        mapCount = 0;
        preMappedCount = 0;
        mcsMappedCount = 0;
        maxMapIndex = 0;
        mappedAtomCount = 0;
        positionCount = 0;
        searchSize = 0;
        mapSearchPos = -1;
        mapCount = 0;
        stepCount = 0;
        stopped = false;
        // Must run first: countAtoms and every reactant-side cursor walk read the reordered array.
        reactants = orderReactants();
        countAtoms();
        allocate();
        equalRingCount = ringCount(true) == ringCount(false);
        // Restarts the clock set in runSearch, so ordering, allocation and ring counting count
        // neither toward the time limit nor the reported duration.
        startTime = System.currentTimeMillis();
        collectPreMapped();
        // Example: 3 pre-mapped pairs and 20 reactant atoms give 3/23, about 0.13, below 0.2, so
        // the pre-pass runs. With no reactant atoms and no pairs the ratio is NaN and fails the
        // test.
        float prePostMappedRatio = (float) preMappedCount / (reactantAtomCount + preMappedCount);
        // The pre-pass also needs no limit (-1) or a limit above 5000 steps; any other limit, 0
        // included, skips it.
        if (useHeuristic && prePostMappedRatio < 0.2 && (stepLimit == -1 || stepLimit > 5000)) {
            searchMcs();
            if (stopped) {
                return;
            }
        }
        searchSize = reactantAtomCount - mappedAtomCount - mcsMappedCount;
        if (mappingStyle == ORPHANS || searchSize == 0 || productAtomCount == 0) {
            return;
        }
        reactantIter.setReactantSide();
        reactantIter.reset();
        // hasProductCandidate is the last operand, so it adds a position only for unpaired,
        // mappable reactant atoms; when it finds no candidate the atom leaves searchSize instead.
        // It scans with productIter, so this walk keeps its place.
        while (reactantIter.hasNext()) {
            int reactantAtom = idsToCompositeId(reactantIter.getFragId(), reactantIter.getAtomId());
            MolAtom at = reactantIter.getAtom();
            if (!isMappedReactant(reactantAtom) && at.isMappable() && !hasProductCandidate(reactantAtom, at)) {
                searchSize--;
            }
            reactantIter.next();
        }
        // Complexity is the product of digit counts, which is the number of leaf states; bases
        // 3, 4 and 5 give 60. Anything above complexityThreshold, 1E30 by default, throws before
        // any search.
        double complexity = complexity();
        if (complexity > complexityThreshold) {
            throw new ReactionMappingException("Reaction is too complex to be automapped. Complexity score is " + complexity + " allowed threshold is " + complexityThreshold);
        }
    }

    /**
     * Sums smallest-set ring counts over all reactants (isR true) or all products, in the
     * reaction's own order since only the total is used.
     */
    private int ringCount(boolean isR) {
        SSSR sssr = new SSSR();
        int molCount = isR ? reaction.getReactantCount() : reaction.getProductCount();
        int rings = 0;
        for (int i = 0; i < molCount; i++) {
            sssr.setGraph(isR ? reaction.getReactant(i).smol() : reaction.getProduct(i).smol());
            sssr.startRingSearch(false);
            rings += sssr.getRingCount();
        }
        return rings;
    }

    /**
     * Computed as a double so large products of digit counts do not overflow; with no positions it
     * is 1.0.
     */
    private double complexity() {
        double result = 1.0;
        for (int i = 0; i < positionCount; i++) {
            result *= baseNumber[i];
        }
        return result;
    }

    /**
     * Zeroes both number tables, then records each numbered reactant atom with the first product
     * atom of that number (or -1), then each numbered product atom not yet paired with -1 as
     * reactant. Every number found is reserved in both arrays and written into the tables, which
     * is how the search keeps it.
     */
    private void collectPreMapped() {
        preMappedCount = 0;
        mappedAtomCount = 0;
        for (int i = 0; i < productMap.length; i++) {
            for (int j = 0; j < productMap[i].length; j++) {
                productMap[i][j] = 0;
            }
        }
        for (int i = 0; i < reactantMap.length; i++) {
            for (int j = 0; j < reactantMap[i].length; j++) {
                reactantMap[i][j] = 0;
            }
        }
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            int map = reactantIter.getAtom().getAtomMap();
            if (map != 0) {
                int productAtom = findProductAtom(map);
                preMappedPairs[preMappedCount][0] = idsToCompositeId(reactantIter.getFragId(), reactantIter.getAtomId());
                preMappedPairs[preMappedCount][1] = productAtom;
                preMappedCount++;
                mappedAtomCount++;
                usedMapsReactant[map] = true;
                usedMapsProduct[map] = true;
                reactantMap[reactantIter.getFragId()][reactantIter.getAtomId()] = map;
                if (productAtom != -1) {
                    // A reactant number absent from the products still counts as a pair, with only
                    // the reactant table entry written.
                    productMap[compositeIdToFragId(productAtom)][compositeIdToAtomId(productAtom)] = map;
                }
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            int map = reactantIter.getAtom().getAtomMap();
            int productAtom = idsToCompositeId(reactantIter.getFragId(), reactantIter.getAtomId());
            // isMappedProduct scans the pairs recorded so far, so a product atom already reached
            // from the reactant side is not added again.
            if (map != 0 && !isMappedProduct(productAtom)) {
                preMappedPairs[preMappedCount][0] = -1;
                preMappedPairs[preMappedCount][1] = productAtom;
                preMappedCount++;
                usedMapsReactant[map] = true;
                usedMapsProduct[map] = true;
                productMap[reactantIter.getFragId()][reactantIter.getAtomId()] = map;
            }
            reactantIter.next();
        }
    }

    /**
     * Returns the composite id of the first product atom with this map, or -1. It leaves
     * productIter on that atom, which isLocallyChanged relies on.
     */
    private int findProductAtom(int map) {
        productIter.setProductSide();
        return findAtomWithMap(map);
    }

    /**
     * Scans whichever side productIter is set to, which the two wrappers choose, and returns the
     * composite id of the first match or -1.
     */
    private int findAtomWithMap(int atomMap) {
        productIter.reset();
        while (productIter.hasNext()) {
            if (productIter.getAtom().getAtomMap() == atomMap) {
                return idsToCompositeId(productIter.getFragId(), productIter.getAtomId());
            }
            productIter.next();
        }
        return -1;
    }

    private int findReactantAtom(int map) {
        productIter.setReactantSide();
        return findAtomWithMap(map);
    }

    /**
     * Greedy rounds: each round matches every eligible reactant/product pair, takes the pair with
     * the most matched atoms and records its atom pairs; it ends when a round finds nothing or
     * steps run out. A chosen pair is marked disabled; chosen again, maped takes disabled's old
     * value true and both flags then exclude it, so a pair is chosen at most twice.
     * excludeMappedAtoms hides recorded atoms in later rounds.
     */
    private void searchMcs() {
        int rCount = reaction.getReactantCount();
        int pCount = reaction.getProductCount();
        resetMapSearch();
        int[][][] mcsResults = new int[rCount][pCount][];
        boolean[][] disabled = new boolean[rCount][pCount];
        boolean[][] maped = new boolean[rCount][pCount];
        boolean[][] excluded = new boolean[rCount][pCount];
        while (findNextMcs(mcsResults, disabled, maped, excluded) && !stopped) {
            int[] best = selectBestPair(mcsResults, disabled, maped);
            int rIndex = best[0];
            int pIndex = best[1];
            recordMcsMapping(rIndex, pIndex, mcsResults[rIndex][pIndex]);
            maped[rIndex][pIndex] = disabled[rIndex][pIndex];
            disabled[rIndex][pIndex] = true;
            for (int i = 0; i < mcsResults.length; i++) {
                for (int j = 0; j < excluded[i].length; j++) {
                    excluded[i][j] = false;
                }
            }
        }
    }

    /**
     * Stores each eligible pair's result in mcsResults and adds the matcher's steps to stepCount.
     * Returns whether any pair in this round produced a result, and returns at once the same way
     * when the step limit is passed. Pairs refused by excludeMappedAtoms keep a null result.
     */
    private boolean findNextMcs(int[][][] mcsResults, boolean[][] disabled, boolean[][] maped, boolean[][] excluded) {
        int rCount = reaction.getReactantCount();
        int pCount = reaction.getProductCount();
        Molecule reactant;
        Molecule product;
        int[] mcsLastResult = null;
        for (int i = 0; i < rCount; i++) {
            reactant = reactants[i];
            for (int j = 0; j < pCount; j++) {
                if ((!disabled[i][j] || !maped[i][j]) && !excluded[i][j]) {
                    product = reaction.getProduct(j);
                    mcsResults[i][j] = null;
                    // excludeMappedAtoms must run second because it applies exclusions to the
                    // matcher setupMcs has just created; setupMcs returns true on every path.
                    if (setupMcs(reactant, product) && excludeMappedAtoms(i, j)) {
                        if (mcs.search()) {
                            mcsLastResult = mcs.getResult();
                            mcsResults[i][j] = mcsLastResult;
                        }
                        stepCount += mcs.getStepCount();
                        if (stepCount > stepLimit && stepLimit > 0) {
                            stopped = true;
                            return mcsLastResult != null;
                        }
                    }
                }
            }
        }
        return mcsLastResult != null;
    }

    /**
     * Creates and configures a matcher for one pair. Defaults: element types compared, bond types
     * ignored, at least 4 common atoms, mode 3 for FASTEST and 2 otherwise, the remaining step
     * budget, and ring bonds kept whole when the reaction's ring totals match. The reactant's
     * smallest rings then refine these settings.
     */
    private boolean setupMcs(Molecule reactant, Molecule product) {
        mcs = new MCSOld();
        mcs.setIgnoreIsotopes(false);
        mcs.setMolecules(reactant, product);
        mcs.setMode(mappingStrategy == FASTEST ? 3 : 2);
        mcs.setMinimumCommonSize(4);
        mcs.setIgnoreAtomType(false);
        mcs.setIgnoreBondType(true);
        if (stepLimit > 0) {
            mcs.setStepCountLimit(stepLimit - stepCount);
        }
        if (equalRingCount) {
            mcs.setDontBreakRingBonds(true);
        }
        long ringTimeStart;
        long ringTimeEnd;
        SSSR sssrR;
        SSSR sssrP;
        int rRingCount = 0;
        int[][] rRingArray;
        ringTimeStart = System.currentTimeMillis();
        sssrR = new SSSR();
        sssrR.setGraph(reactant.smol());
        sssrR.startRingSearch(false);
        rRingArray = sssrR.getRings();
        rRingCount = sssrR.getRingCount();
        ringTimeEnd = System.currentTimeMillis();
        // Ring perception over a second is reported on standard output in whole seconds, e.g. 2500
        // ms prints 2.
        if (ringTimeEnd - ringTimeStart > 1000) {
            System.out.println("ring time " + (ringTimeEnd - ringTimeStart) / 1000);
        }
        // First ring six-membered with exactly one atom that has more than two bonds and no
        // explicit hydrogens: element types are ignored, bond types compared and rings kept whole.
        if (rRingCount > 0 && rRingArray[0].length == 6 && substitutionCount(reactant, rRingArray[0]) == 1) {
            mcs.setIgnoreAtomType(true);
            mcs.setDontBreakRingBonds(true);
            mcs.setIgnoreBondType(false);
            return true;
        }
        // Without pre-mapped atoms, a reactant with exactly two rings, any of them six-membered,
        // compares bond types and keeps the ring setting chosen above.
        if (preMappedCount == 0 && rRingCount == 2) {
            for (int i = 0; i < rRingCount; i++) {
                if (rRingArray[i].length == 6) {
                    mcs.setIgnoreBondType(false);
                    return true;
                }
            }
        }
        // Otherwise ring bonds stay whole unless a rule below lets them break; the product's ring
        // count joins the decision.
        mcs.setDontBreakRingBonds(true);
        int pRingCount = 0;
        int rPRingCount = 0;
        ringTimeStart = System.currentTimeMillis();
        sssrP = new SSSR();
        sssrP.setGraph(product.smol());
        sssrP.startRingSearch(false);
        pRingCount = sssrP.getRingCount();
        rPRingCount = pRingCount + rRingCount;
        // With pre-mapped atoms, bond types are compared and ring bonds may break when the
        // reaction's ring totals differ.
        if (preMappedCount != 0) {
            if (!equalRingCount) {
                mcs.setDontBreakRingBonds(false);
            }
            mcs.setIgnoreBondType(false);
        } else {
            // Without them, a ring count gap of two or more within this pair forces bond type
            // comparison and mode 2; rings on one side only keep ring bonds whole, otherwise
            // unequal reaction totals let them break.
            if (Math.abs(pRingCount - rRingCount) >= 2) {
                mcs.setIgnoreBondType(false);
                mcs.setMode(2);
            }
            if (rPRingCount > 0 && (pRingCount == 0 || rRingCount == 0)) {
                mcs.setDontBreakRingBonds(true);
            } else if (!equalRingCount) {
                mcs.setDontBreakRingBonds(false);
            }
        }
        ringTimeEnd = System.currentTimeMillis();
        if (ringTimeEnd - ringTimeStart > 1000) {
            System.out.println("ring time " + (ringTimeEnd - ringTimeStart) / 1000);
        }
        if (rRingCount == 0) {
            mcs.setIgnoreBondType(false);
        }
        return true;
    }

    /**
     * Counts ring atoms with more than two bonds and an explicit hydrogen count of 0; a six-ring
     * with one atom carrying a third bond gives 1.
     */
    private static int substitutionCount(Molecule molecule, int[] ring) {
        int result = 0;
        MolAtom a;
        for (int i = 0; i < ring.length; ++i) {
            a = molecule.getAtom(ring[i]);
            result += a.getBondCount() > 2 && a.getExplicitHcount() == 0 ? 1 : 0;
        }
        return result;
    }

    /**
     * Returns {reactant index, product index} of the eligible pair with the most matched atoms.
     * The strict comparison gives ties to the first in reactant-then-product order, and the result
     * is {-1, -1} when no pair matched an atom.
     */
    private int[] selectBestPair(int[][][] mcsResults, boolean[][] disabled, boolean[][] maped) {
        int best = 0;
        int rCount = reaction.getReactantCount();
        int pCount = reaction.getProductCount();
        int bestRi = -1;
        int bestPi = -1;
        int currentScore;
        for (int i = 0; i < rCount; i++) {
            for (int j = 0; j < pCount; j++) {
                if (disabled[i][j] && maped[i][j]) {
                    continue;
                }
                currentScore = AutoMapperOld.getMCSSize(mcsResults[i][j]);
                if (currentScore > best) {
                    best = currentScore;
                    bestRi = i;
                    bestPi = j;
                }
            }
        }
        int[] ret = new int[2];
        ret[0] = bestRi;
        ret[1] = bestPi;
        return ret;
    }

    /**
     * Hides atoms numbered by earlier pre-pass rounds from the new matcher: their table number is
     * not reserved in usedMapsReactant, while pre-mapped numbers are and stay visible. Returns
     * false when fewer than two atoms remain on the reactant or the product side.
     */
    private boolean excludeMappedAtoms(int rIndex, int pIndex) {
        int atomCount = reactants[rIndex].getAtomCount();
        int[] fragmentMaps = reactantMap[rIndex];
        // Rows are as long as the total atom count; entries past this fragment's atoms are 0 and
        // skipped.
        for (int i = 0; i < fragmentMaps.length; i++) {
            if (fragmentMaps[i] != 0 && !usedMapsReactant[fragmentMaps[i]]) {
                mcs.excludeQueryAtom(i);
                atomCount--;
            }
        }
        if (atomCount < 2) {
            return false;
        }

        atomCount = reaction.getProduct(pIndex).getAtomCount();
        fragmentMaps = productMap[pIndex];
        for (int i = 0; i < fragmentMaps.length; i++) {
            if (fragmentMaps[i] != 0 && !usedMapsReactant[fragmentMaps[i]]) {
                mcs.excludeTargetAtom(i);
                atomCount--;
            }
        }
        return atomCount > 1;
    }

    /**
     * Number of query atoms the result matches, i.e. entries other than -1; 0 for no result.
     */
    private static int getMCSSize(int[] mapping) {
        if (mapping == null) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < mapping.length; ++i) {
            result += mapping[i] != -1 ? 1 : 0;
        }
        return result;
    }

    /**
     * Accepts a matched pair only if neither atom is in a pair list yet, both are mappable and
     * both have the same atomic number, since setupMcs may have told the matcher to ignore element
     * types. Each accepted pair gets a new number, reserved in usedMapsProduct and written to both
     * tables; resetMapSearch runs once per pre-pass, so numbers continue across rounds.
     */
    private void recordMcsMapping(int frag1, int frag2, int[] mapping) {
        for (int i = 0; i < mapping.length; ++i) {
            if (mapping[i] != -1 && !isMappedReactant(idsToCompositeId(frag1, i)) && !isMappedProduct(idsToCompositeId(frag2, mapping[i]))) {
                if (reactants[frag1].getAtom(i).isMappable() && reaction.getProduct(frag2).getAtom(mapping[i]).isMappable() && reactants[frag1].getAtom(i).getAtno() == reaction.getProduct(frag2).getAtom(mapping[i]).getAtno()) {
                    mcsMappedPairs[mcsMappedCount][0] = idsToCompositeId(frag1, i);
                    mcsMappedPairs[mcsMappedCount][1] = idsToCompositeId(frag2, mapping[i]);
                    ++mcsMappedCount;
                    int map = nextFreeMap(usedMapsProduct);
                    usedMapsProduct[map] = true;
                    reactantMap[frag1][i] = map;
                    productMap[frag2][mapping[i]] = map;
                }
            }
        }
    }

    private boolean isMappedReactant(int reactantAtom) {
        return isInMapList(reactantAtom, 0);
    }

    private boolean isMappedProduct(int productAtom) {
        return isInMapList(productAtom, 1);
    }

    /**
     * Linear search of the pre-mapped and common-substructure pair lists in column col (0
     * reactant, 1 product). Product-only entries hold -1 in column 0, which no real composite id
     * equals.
     */
    private boolean isInMapList(int atom, int col) {
        int i;
        for (i = 0; i < preMappedCount; ++i) {
            if (preMappedPairs[i][col] == atom) {
                return true;
            }
        }
        for (i = 0; i < mcsMappedCount; ++i) {
            if (mcsMappedPairs[i][col] == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stable partition: reactants containing a ring atom first, the rest after, each group in
     * reaction order. Example: A (chain), B (ring), C (ring) become B, C, A.
     */
    private Molecule[] orderReactants() {
        Molecule[] ret = new Molecule[reaction.getReactantCount()];
        Molecule m;
        int j = 0;
        for (int i = 0; i < ret.length; ++i) {
            m = reaction.getReactant(i);
            if (isRingMolecule(m)) {
                ret[j++] = m;
            }
        }
        for (int i = 0; i < ret.length; ++i) {
            m = reaction.getReactant(i);
            if (!isRingMolecule(m)) {
                ret[j++] = m;
            }
        }
        return ret;
    }

    /**
     * Collects unmapped, mappable product atoms with the same atomic and mass number, then inserts
     * a position for them. Its digit count is the candidate count, plus one for no partner when
     * the reactant side has a surplus. Positions stay sorted by ascending digit count, and a new
     * position goes before existing ones with an equal count. Returns false and adds nothing when
     * there is no candidate.
     */
    private boolean hasProductCandidate(int reactantAtom, MolAtom atom) {
        int atno = atom.getAtno();
        int massno = atom.getMassno();
        boolean add = false;
        productIter.setProductSide();
        productIter.reset();
        int candidate = 0;
        int productAtom;
        while (productIter.hasNext()) {
            MolAtom at = productIter.getAtom();
            if (at.getAtno() == atno && at.getMassno() == massno) {
                productAtom = idsToCompositeId(productIter.getFragId(), productIter.getAtomId());
                if (!isMappedProduct(productAtom) && at.isMappable()) {
                    tmpCandidates[candidate++] = productAtom;
                }
            }
            productIter.next();
        }
        int reactantCount = countUnmapped(atno, massno, false);
        int productCount = countUnmapped(atno, massno, true);
        // Example: 4 unmapped reactant carbons against 3 product carbons set add, so 3 candidates
        // give base 4, the last digit meaning no partner.
        add = reactantCount > productCount;
        if (candidate == 0) {
            return false;
        }
        int base = candidate + (add ? 1 : 0);
        int insertPoint = 0;
        while (insertPoint < positionCount && baseNumber[insertPoint] < base) {
            insertPoint++;
        }
        for (int i = positionCount; i > insertPoint; i--) {
            baseNumber[i] = baseNumber[i - 1];
            reactantSurplus[i] = reactantSurplus[i - 1];
            positionReactantAtom[i] = positionReactantAtom[i - 1];
            System.arraycopy(valueToProductAtom[i - 1], 0, valueToProductAtom[i], 0, valueToProductAtom[i - 1].length);
        }
        reactantSurplus[insertPoint] = add;
        baseNumber[insertPoint] = base;
        positionReactantAtom[insertPoint] = reactantAtom;
        System.arraycopy(tmpCandidates, 0, valueToProductAtom[insertPoint], 0, candidate);
        positionCount++;
        return true;
    }

    private void resetMapSearch() {
        mapSearchPos = 0;
    }

    /**
     * Returns the next number above mapSearchPos that usedMaps does not reserve, never 0. Example:
     * after resetMapSearch with 1 and 2 reserved, calls give 3, 4 and so on. Callers must keep
     * numbers below MAX_MAP_INDEX, the array length.
     */
    private int nextFreeMap(boolean[] usedMaps) {
        mapSearchPos++;
        while (usedMaps[mapSearchPos] || mapSearchPos == 0) {
            mapSearchPos++;
        }
        return mapSearchPos;
    }

    /**
     * Counts atoms of this element and mass number in no pair list, on the product side when
     * productSide is true; setSide takes the reactant flag, hence the negation. Unlike the
     * candidate scan it does not test isMappable.
     */
    private int countUnmapped(int atno, int massno, boolean productSide) {
        int result = 0;
        productIter.setSide(!productSide);
        productIter.reset();
        while (productIter.hasNext()) {
            MolAtom at = productIter.getAtom();
            if (at.getAtno() == atno && at.getMassno() == massno && !isInMapList(idsToCompositeId(productIter.getFragId(), productIter.getAtomId()), productSide ? 1 : 0)) {
                result++;
            }
            productIter.next();
        }
        return result;
    }

    // fragment index in the high bits, atom index in the low MAX_FRAGMENT_ATOM_EXP bits
    private static int idsToCompositeId(int frag, int atom) {
        return (frag << MAX_FRAGMENT_ATOM_EXP) + atom;
    }

    /**
     * Arithmetic shift, so -1 decodes to fragment -1, the value restoreSavedMap and assignMaps
     * test for.
     */
    private static int compositeIdToFragId(int cId) {
        return cId >> MAX_FRAGMENT_ATOM_EXP;
    }

    /**
     * The mask is MAX_FRAGMENT_ATOM - 1 = 1023 because - binds tighter than &. Example: fragment
     * 2, atom 5 encode to 2053, which decodes to atom 5 here and fragment 2 above; atom indices
     * must stay below 1024.
     */
    private static int compositeIdToAtomId(int cId) {
        return cId & MAX_FRAGMENT_ATOM - 1;
    }

    /**
     * Relies on prepare having reset maxMapIndex to 0 and ordered the reactants. Example: largest
     * existing number 5 with 12 reactant and 10 product atoms gives maxMapIndex 28.
     */
    private void countAtoms() {
        reactantAtomCount = 0;
        for (int i = 0; i < reaction.getReactantCount(); i++) {
            reactantAtomCount += reactants[i].getAtomCount();
        }
        productAtomCount = 0;
        for (int i = 0; i < reaction.getProductCount(); i++) {
            productAtomCount += reaction.getProduct(i).getAtomCount();
        }
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            if (reactantIter.getAtom().getAtomMap() > maxMapIndex) {
                maxMapIndex = reactantIter.getAtom().getAtomMap();
            }
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            if (reactantIter.getAtom().getAtomMap() > maxMapIndex) {
                maxMapIndex = reactantIter.getAtom().getAtomMap();
            }
            reactantIter.next();
        }
        maxMapIndex = maxMapIndex + reactantAtomCount + productAtomCount + 1;
    }

    /**
     * True if the shared bond classifier marks any atom of the molecule as a ring atom.
     */
    private boolean isRingMolecule(Molecule m) {
        ringClassifier.classify(m);
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (ringClassifier.isRingAtom(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * New arrays are made when none exist or the reactant atom count outgrew state; otherwise
     * everything is zeroed and only product-sized arrays and the matrices are replaced when too
     * small, so arrays never shrink between reactions. Example: maxMapIndex 28 needs 28*27/2 = 378
     * matrix entries.
     */
    private void allocate() {

        int maxGraphSize = maxMapIndex * (maxMapIndex - 1) / 2;

        if (state == null || state.length < reactantAtomCount) {
            state = new int[reactantAtomCount];
            baseNumber = new int[reactantAtomCount];
            reactantSurplus = new boolean[reactantAtomCount];
            positionReactantAtom = new int[reactantAtomCount];
            valueToProductAtom = new int[reactantAtomCount][productAtomCount + 1];
            productMap = new int[MAX_FRAGMENT][productAtomCount];
            reactantMap = new int[MAX_FRAGMENT][reactantAtomCount];
            tmpCandidates = new int[productAtomCount];
            savedStates = new int[MAX_MAP_STORED][reactantAtomCount];
            preMappedPairs = new int[maxMapIndex][2];
            mcsMappedPairs = new int[reactantAtomCount][2];
            scores = new float[MAX_MAP_STORED];
            steps = new long[MAX_MAP_STORED];

            productMapMatrix = new int[maxGraphSize];
            reactantMapMatrix = new int[maxGraphSize];
        } else {
            clear(state);
            clear(baseNumber);
            clear(reactantSurplus);
            clear(positionReactantAtom);
            clear(valueToProductAtom);
            clear(productMap);
            clear(reactantMap);
            clear(tmpCandidates);
            clear(savedStates);
            clear(preMappedPairs);
            clear(mcsMappedPairs);
            clear(scores);
            clear(steps);
            clear(reactantMapMatrix);
            clear(productMapMatrix);
            // The shortest productMap row decides whether the product-sized arrays are large
            // enough.
            int maxProductLength = productMap[0].length;
            for (int i = 1; i < MAX_FRAGMENT; i++) {
                if (maxProductLength > productMap[i].length) {
                    maxProductLength = productMap[i].length;
                }
            }
            if (productAtomCount > maxProductLength) {
                valueToProductAtom = new int[state.length][productAtomCount + 1];
                preMappedPairs = new int[reactantAtomCount + productAtomCount][2];
                productMap = new int[MAX_FRAGMENT][productAtomCount];
                tmpCandidates = new int[productAtomCount];
            } else {
                clear(valueToProductAtom);
                clear(preMappedPairs);
                clear(productMap);
                clear(tmpCandidates);
            }
            if (maxGraphSize > productMapMatrix.length) {
                productMapMatrix = new int[maxGraphSize];
                reactantMapMatrix = new int[maxGraphSize];
            } else {
                clear(productMapMatrix);
                clear(reactantMapMatrix);
            }
        }
    }

    private static void clear(int[] tab) {
        for (int i = 0; i < tab.length; ++i) {
            tab[i] = 0;
        }
    }

    private static void clear(long[] tab) {
        for (int i = 0; i < tab.length; ++i) {
            tab[i] = 0;
        }
    }

    private static void clear(int[][] tab) {
        for (int i = 0; i < tab.length; ++i) {
            clear(tab[i]);
        }
    }

    private static void clear(boolean[] tab) {
        for (int i = 0; i < tab.length; ++i) {
            tab[i] = false;
        }
    }

    private static void clear(float[] tab) {
        for (int i = 0; i < tab.length; ++i) {
            tab[i] = 0;
        }
    }

    /**
     * Prints the working state to standard output; per-position arrays are printed for the first
     * searchSize positions and the matrices as lower triangles row by row.
     */
    protected void dump() {
        System.out.println("=== AutoMapper.dump ===");
        System.out.println("size = " + searchSize);
        System.out.println("currentSize = " + positionCount);
        System.out.println("reactantAtomCount = " + reactantAtomCount);
        System.out.println("productAtomCount = " + productAtomCount);
        System.out.println("maxMapIndex = " + maxMapIndex);
        System.out.println("preMappedAtomCount = " + preMappedCount);
        System.out.println("mcsMappedAtomCount = " + mcsMappedCount);
        System.out.print("preMappedAtoms = ");
        for (int i = 0; i < preMappedCount; i++) {
            System.out.print(compositeIdToString(preMappedPairs[i][0]) + " -> " + compositeIdToString(preMappedPairs[i][1]) + " ");
        }
        System.out.println();
        System.out.print("mcsMappedAtoms = ");
        for (int i = 0; i < mcsMappedCount; i++) {
            System.out.print(compositeIdToString(mcsMappedPairs[i][0]) + " -> " + compositeIdToString(mcsMappedPairs[i][1]) + " ");
        }
        System.out.println();
        reactantIter.setReactantSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            System.out.println("reactantAtomMap[ " + reactantIter.getFragId() + " ][ " + reactantIter.getAtomId() + " ] = " + reactantMap[reactantIter.getFragId()][reactantIter.getAtomId()]);
            reactantIter.next();
        }
        reactantIter.setProductSide();
        reactantIter.reset();
        while (reactantIter.hasNext()) {
            System.out.println("productAtomMap[ " + reactantIter.getFragId() + " ][ " + reactantIter.getAtomId() + " ] = " + productMap[reactantIter.getFragId()][reactantIter.getAtomId()]);
            reactantIter.next();
        }
        System.out.print("state = ");
        for (int i = 0; i < searchSize; i++) {
            System.out.print(state[i] + ", ");
        }
        System.out.println();
        System.out.print("baseNumber = ");
        for (int i = 0; i < searchSize; i++) {
            System.out.print(baseNumber[i] + ", ");
        }
        System.out.println();
        System.out.print("positionToReactantAtom = ");
        for (int i = 0; i < searchSize; i++) {
            System.out.print(compositeIdToString(positionReactantAtom[i]) + ", ");
        }
        System.out.println();
        System.out.println("valueToProductAtom = ");
        for (int i = 0; i < searchSize; i++) {
            for (int j = 0; j < baseNumber[i]; j++) {
                System.out.print(compositeIdToString(valueToProductAtom[i][j]) + ", ");
            }
            System.out.println();
        }
        System.out.println("productMapMatrix[][] = ");
        for (int i = 0; i < maxMapIndex; i++) {
            for (int j = 0; j < i; j++) {
                System.out.print(productMapMatrix[i * (i - 1) / 2 + j] + " ");
            }
            System.out.println();
        }
        System.out.println("reactantMapMatrix[][] = ");
        for (int i = 0; i < maxMapIndex; i++) {
            for (int j = 0; j < i; j++) {
                System.out.print(reactantMapMatrix[i * (i - 1) / 2 + j] + " ");
            }
            System.out.println();
        }
        System.out.println("maps=");
        for (int i = 0; i < mapCount; i++) {
            System.out.print("scores[" + i + "]=" + scores[i] + " at step: " + steps[i] + " map = ");
            for (int j = 0; j < searchSize; j++) {
                System.out.print(compositeIdToString(positionReactantAtom[j]) + "->" + compositeIdToString(valueToProductAtom[j][savedStates[i][j]]) + ", ");
            }
            System.out.println();
        }
        System.out.println("=== ---- ===");
    }

    /**
     * Formats a composite id as fragment:atom, e.g. 2053 as 2:5, and -1 as -1.
     */
    private static String compositeIdToString(int cid) {
        if (cid == -1) {
            return "-1";
        } else {
            return compositeIdToFragId(cid) + ":" + compositeIdToAtomId(cid);
        }
    }

    /**
     * Uses the reaction's own fragment order and leaves any mapper's reservations untouched.
     */
    public static void clearMaps(RxnMolecule reaction) {
        for (int i = 0; i < reaction.getProductCount(); i++) {
            Molecule frag = reaction.getProduct(i);
            for (int j = 0; j < frag.getAtomCount(); j++) {
                frag.getAtom(j).setAtomMap(0);
            }
        }
        for (int i = 0; i < reaction.getReactantCount(); i++) {
            Molecule frag = reaction.getReactant(i);
            for (int j = 0; j < frag.getAtomCount(); j++) {
                frag.getAtom(j).setAtomMap(0);
            }
        }
    }
    /**
     * BELDETIA shares the value 4 with CHANGING, and MATCHING shares 3 with DAYLIGHT, so every
     * test for one also matches the other. This means CHANGING pruning applies to the default
     * style.
     */
    public static final int ORPHANS = 1;
    public static final int COMPLETE = 2;
    public static final int DAYLIGHT = 3;
    public static final int CHANGING = 4;
    /**
     * Results of guessMappingStyle, kept apart from the style values.
     */
    public static final int UNKNOWN = 16;
    public static final int UNMAPPED = 17;
    public static final int EITHER = 18;
    public static final int BELDETIA = 4;
    public static final int MATCHING = 3;
    public static final int DEFAULT_MAPPING_STYLE = BELDETIA;
    /**
     * Of the strategies, only FASTEST changes behaviour here, switching the matcher to mode 3.
     */
    public static final int FASTEST = 1;
    public static final int STANDARD = 2;
    public static final int BEST = 3;
    public static final int DEFAULT_MAPPING_STRATEGY = STANDARD;
    public static final double DEFAULT_COMPLEXITY_THRESHOLD = 1E30;
    /**
     * Default step budget for the pre-pass and the search together.
     */
    public static final long DEFAULT_STEP_LIMIT = 80000;
    /**
     * STOP_ codes returned by map and getlastStopCause; STOP_UNKONW is the value while a run has
     * not yet decided its cause.
     */
    public static final int STOP_UNKONW = 1;
    public static final int STOP_FOUND = 2;
    public static final int STOP_STEPLIMIT = 3;
    public static final int STOP_NOTFOUND = 4;
    public static final int STOP_TIMELIMIT = 5;
    public static final int STOP_BADARGSINMODFUNC = 6;
    /**
     * Bits of a composite id reserved for the atom index; MAX_FRAGMENT_ATOM is 2 to that power.
     */
    private static final int MAX_FRAGMENT_ATOM_EXP = 10;
    private static final int MAX_FRAGMENT_ATOM = 1024;
    /**
     * Most reactants or products allowed, and the row count of reactantMap and productMap.
     */
    private static final int MAX_FRAGMENT = 10;
    private static final int MAX_MAP_STORED = 10;
    /**
     * Length of both reservation arrays, so every map number must stay below 1023.
     */
    private static final int MAX_MAP_INDEX = MAX_FRAGMENT_ATOM - 1;
}
