/*
 * Holds an atom-to-atom mapping of a reaction. Reactant molecules, and optionally agent molecules,
 * are cloned and fused into one working molecule, and product molecules into another. Arrays keep
 * the matching atoms of the given reaction, so each map change is written to both. Two lookup
 * tables indexed by map number give the position of the atom holding that number on each side,
 * which turns pairing a reactant atom with its product atom into a direct array read. setReaction
 * must run first: it builds the fused molecules and calls initMapping, which fills the tables and
 * counters that the setters, getTransform, the change checks and countChangedBonds all share.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a reaction with atom mapping. The reference to the RxnMolecule passed to {@link #setReaction}
 * is stored, the user is responsible to not modify the reactants and products directly.
 */
final class ReactionMapping {

    /**
     * The lookup tables get MAX_MAP_NUMBER + 1 slots, so numbers 1..1023 index them directly; slot
     * 0 is never written, because every writer checks for a number above 0.
     */
    private static final int MAX_MAP_NUMBER = 1023;

    /**
     * The corresponding RxnMolecule
     */
    private RxnMolecule reaction;

    /**
     * Fused reactant molecule containing the reactants and optionally the agents.
     */
    private Molecule fusedReactants;

    /**
     * Fused product molecule.
     */
    private Molecule fusedProducts;

    /**
     * Holds the original reactant atoms.
     * The order of atoms correspond to the order in fused reactants.
     * Atom map changes are also applied to these atoms.
     */
    private MolAtom originalReactantAtoms[];

    /**
     * Holds the original product atoms.
     * The order of atoms correspond to the order in fused products.
     * Atom map changes are also applied to these atoms.
     */
    private MolAtom originalProductAtoms[];

    /**
     * Reactant index of the pair of a product atom with a given mapping.
     * This is a lot faster way to find the pair of a product atom than by
     * searching in the array for the atom whose mapping is equal to the product's.
     * array index: atom map number
     * array value: index of the pair reactant atom in the array fusedReactants
     */
    private int[] reactantIndexByMap;

    /**
     * Product index of the pair of a reactant  atom with a given mapping.
     * array index: atom map number
     * array value: index of the pair product atom in the array fusedProducts
     */
    private int[] productIndexByMap;

    /**
     * The count of atoms with a mapping in reactants
     */
    private int mappedReactantAtomCount;

    /**
     * The count of atoms with a mapping in products
     */
    private int mappedProductAtomCount;

    /**
     * The next atom mapping number to use to avoid conflics.
     */
    private int nextMapNumber;

    /**
     * Leaves the fused molecules, arrays and tables null, so setReaction must be called before the
     * methods that read them.
     */
    public ReactionMapping() {
    }

    /**
     * Constructor.
     * @param reaction the reaction.
     * @param includeAgents indicates whether or not the agents are included
     * on the reactant side.
     */
    public ReactionMapping(RxnMolecule reaction, boolean includeAgents) throws ReactionMappingException {
        this();
        setReaction(reaction, includeAgents);
    }

    public void setReaction(RxnMolecule reaction, boolean includeAgents) throws ReactionMappingException {

        this.reaction = reaction;

        // collect atoms of reactants and agents and save their original atom map values

        int r, i, j;
        int reactantCount;
        int atomCount;

        fusedReactants = new Molecule();

        reactantCount = this.reaction.getReactantCount();
        // mappingArraySize counts molecules, not atoms: reactants first, then agents when
        // includeAgents is set. With 2 reactants and 1 agent it is 3, and r = 2 below selects
        // agent 0.
        int mappingArraySize = reactantCount;
        if (includeAgents) {
            mappingArraySize += this.reaction.getAgentCount();
        }

        // The first pass only counts atoms, so originalReactantAtoms can be sized exactly before
        // the second pass fills it.
        atomCount = 0;
        for (r = 0; r < mappingArraySize; r++) {
            Molecule currentMolecule = (r < reactantCount ? this.reaction.getReactant(r) : this.reaction.getAgent(r - reactantCount));
            atomCount += currentMolecule.getAtomCount();
        }

        originalReactantAtoms = new MolAtom[atomCount];

        i = 0;
        for (r = 0; r < mappingArraySize; r++) {
            Molecule currentMolecule = (r < reactantCount ? this.reaction.getReactant(r) : this.reaction.getAgent(r - reactantCount));
            for (j = 0; j < currentMolecule.getAtomCount(); j++) {
                // Atoms are stored in the same molecule order in which the clones are fused, so
                // slot i matches atom i of fusedReactants; getOriginalReactantAtom, the map
                // setters and countChangedBonds index by that position.
                originalReactantAtoms[i++] = currentMolecule.getAtom(j);
            }
            fusedReactants.fuse(currentMolecule.cloneMoleculeWithDocument(), false); //avoid clearing of atom mappings
        }

        // The product side repeats the same two passes, without agents.
        fusedProducts = new Molecule();
        atomCount = 0;
        mappingArraySize = this.reaction.getProductCount();
        for (r = 0; r < mappingArraySize; r++) {
            Molecule currentMolecule = this.reaction.getProduct(r);
            atomCount += currentMolecule.getAtomCount();
        }
        originalProductAtoms = new MolAtom[atomCount];

        i = 0;
        for (r = 0; r < mappingArraySize; r++) {
            Molecule currentMolecule = this.reaction.getProduct(r);
            for (j = 0; j < currentMolecule.getAtomCount(); j++) {
                originalProductAtoms[i++] = currentMolecule.getAtom(j);
            }
            fusedProducts.fuse(currentMolecule.cloneMoleculeWithDocument(), false); //avoid clearing of atom mappings
        }

        // The tables are only allocated here; initMapping sets every slot to -1 and then records
        // the numbers already present on the original atoms.
        reactantIndexByMap = new int[MAX_MAP_NUMBER+1];
        productIndexByMap = new int[MAX_MAP_NUMBER+1];
        initMapping();
    }

    public RxnMolecule getReaction() {
        return reaction;
    }

    public Molecule getFusedReactants() {
        return fusedReactants;
    }

    public Molecule getFusedProducts() {
        return fusedProducts;
    }

    public int getReactantAtomCount() {
        return fusedReactants.getAtomCount();
    }

    public int getProductAtomCount() {
        return fusedProducts.getAtomCount();
    }

    public int getAtomCount() {
        return fusedReactants.getAtomCount() + fusedProducts.getAtomCount();
    }

    public int getMappedReactantAtomCount() {
        return mappedReactantAtomCount;
    }

    public int getMappedProductAtomCount() {
        return mappedProductAtomCount;
    }

    public int getMappedAtomCount() {
        return mappedReactantAtomCount + mappedProductAtomCount;
    }

    public int getUnmappedReactantAtomCount() {
        return fusedReactants.getAtomCount() - mappedReactantAtomCount;
    }

    public int getUnmappedProductAtomCount() {
        return fusedProducts.getAtomCount() - mappedProductAtomCount;
    }

    /**
     * Reactant and product unmapped counts summed, e.g. 10 atoms with 7 mapped give 3.
     */
    public int getUnmappedAtomCount() {
        return getAtomCount() - getMappedAtomCount();
    }

    /**
     * atom must be an atom of fusedReactants, since its position there is used as the index into
     * originalReactantAtoms.
     */
    public MolAtom getOriginalReactantAtom(MolAtom atom) {
        return originalReactantAtoms[fusedReactants.indexOf(atom)];
    }

    public MolAtom getOriginalProductAtom(MolAtom atom) {
        return originalProductAtoms[fusedProducts.indexOf(atom)];
    }

    public int getAtomMap(MolAtom atom) {
        return atom.getAtomMap();
    }

    /**
     * Writes the number to the working atom and its original, then moves the atom's entry in
     * reactantIndexByMap from the old slot to the new one. For example, changing an atom from map
     * 5 to 7 while nextMapNumber is 6 clears slot 5 and stores the atom's index in slot 7. The
     * mapped count stays the same (one down, one up), and nextMapNumber rises to 8. Setting 0
     * unmaps the atom, so only the decrement happens.
     */
    public void setReactantAtomMap(MolAtom atom, int mapNumber) {
        if (mapNumber < 0 || mapNumber > MAX_MAP_NUMBER) {
            throw new IllegalArgumentException("Atom map number " + mapNumber + " is not in range [0, " + MAX_MAP_NUMBER + "]");
        }

        // Read before overwriting, because it names the table slot that has to be cleared.
        int oldMapNumber = atom.getAtomMap();

        atom.setAtomMap(mapNumber);
        // This one index serves both as the slot in originalReactantAtoms and as the value stored
        // in reactantIndexByMap.
        int i = fusedReactants.indexOf(atom);
        originalReactantAtoms[i].setAtomMap(mapNumber);

        if (oldMapNumber > 0) {
            reactantIndexByMap[oldMapNumber] = -1;
            mappedReactantAtomCount--;
        }

        if (mapNumber > 0) {
            reactantIndexByMap[mapNumber] = i;
            mappedReactantAtomCount++;
            if (mapNumber >= nextMapNumber) {
                nextMapNumber = mapNumber + 1;
            }
        }
    }

    /**
     * Product-side twin of setReactantAtomMap, updating productIndexByMap and
     * mappedProductAtomCount. Both setters raise the shared nextMapNumber, so a number written on
     * either side is not handed out again by setMappedAtomPair.
     */
    public void setProductAtomMap(MolAtom atom, int mapNumber) {
        if (mapNumber < 0 || mapNumber > MAX_MAP_NUMBER) {
            throw new IllegalArgumentException("Atom map number " + mapNumber + " is not in range [0, " + MAX_MAP_NUMBER + "]");
        }

        int oldMapNumber = atom.getAtomMap();

        atom.setAtomMap(mapNumber);
        int i = fusedProducts.indexOf(atom);
        originalProductAtoms[i].setAtomMap(mapNumber);

        if (oldMapNumber > 0) {
            productIndexByMap[oldMapNumber] = -1;
            mappedProductAtomCount--;
        }

        if (mapNumber > 0) {
            productIndexByMap[mapNumber] = i;
            mappedProductAtomCount++;
            if (mapNumber >= nextMapNumber) {
                nextMapNumber = mapNumber + 1;
            }
        }
    }

    /**
     * Both atoms get the current nextMapNumber. The reactant setter raises it to mn + 1, so the
     * product call with the same mn leaves it there: with nextMapNumber 3, both atoms get 3 and
     * the next pair gets 4. Once mn passes MAX_MAP_NUMBER, the range check throws
     * IllegalArgumentException.
     */
    public void setMappedAtomPair(MolAtom reactantAtom, MolAtom productAtom) {
        int mn = getNextMapNumber();
        setReactantAtomMap(reactantAtom, mn);
        setProductAtomMap(productAtom, mn);
    }

    /**
     * The reactant atom's map number is looked up in productIndexByMap. Map 0 and a number that no
     * product atom holds (slot -1) both give null.
     */
    public MolAtom getPairOfReactantAtom(MolAtom atom) {
        int i = atom.getAtomMap();
        return (i != 0 && productIndexByMap[i] != -1) ? fusedProducts.getAtom(productIndexByMap[i]) : null;
    }

    public MolAtom getPairOfProductAtom(MolAtom atom) {
        int i = atom.getAtomMap();
        return (i != 0 && reactantIndexByMap[i] != -1) ? fusedReactants.getAtom(reactantIndexByMap[i]) : null;
    }

    /**
     * A number counts as used if an atom on either side holds it; i must lie in 0..MAX_MAP_NUMBER
     * to index the tables.
     */
    public boolean isUsedMapNumber(int i) {
        return reactantIndexByMap[i] > -1 || productIndexByMap[i] > -1;
    }

    public int getNextMapNumber() {
        return nextMapNumber;
    }

    /**
     * Callers should pass a value above every number in use, since setMappedAtomPair hands this
     * number out without consulting isUsedMapNumber.
     */
    public void setNextMapNumber(int nextMapNumber) {
        this.nextMapNumber = nextMapNumber;
    }

    /**
     * Initializes the mapping from the original values of their atom maps.
     */
    void initMapping() throws ReactionMappingException {

        // Every slot starts at -1, meaning no atom holds that number. The counters and
        // nextMapNumber restart, so a repeated call rebuilds everything from the original atoms'
        // current numbers.
        Arrays.fill(reactantIndexByMap, -1);
        Arrays.fill(productIndexByMap, -1);
        mappedReactantAtomCount = 0;
        mappedProductAtomCount = 0;
        this.nextMapNumber = 1;

        for (int i = 0; i < fusedReactants.getAtomCount(); ++i) {
            int mapNumber = originalReactantAtoms[i].getAtomMap();

            // Copies the original's number onto the fused clone, so the working molecule and the
            // originals agree once this loop ends.
            fusedReactants.getAtom(i).setAtomMap(mapNumber);

            if (mapNumber > 0) {
                // A number may appear only once per side. The same number on the reactant and the
                // product side is what pairs two atoms, so duplicates are checked only within each
                // loop.
                if (reactantIndexByMap[mapNumber] > -1) {
                    throw new ReactionMappingException("Illegal atom mapping: map value " + mapNumber  +" is ued more than once", null);
                }
                reactantIndexByMap[mapNumber] = i;
                mappedReactantAtomCount++;
                // After both loops, nextMapNumber is one above the largest number seen on either
                // side, or 1 if none: maps {2, 5} give 6.
                if (mapNumber >= nextMapNumber) {
                    nextMapNumber = mapNumber + 1;
                }
            }
        }

        for (int i = 0; i < fusedProducts.getAtomCount(); ++i) {
            int mapNumber = originalProductAtoms[i].getAtomMap();

            fusedProducts.getAtom(i).setAtomMap(mapNumber);

            if (mapNumber > 0) {
                if (productIndexByMap[mapNumber] > -1) {
                    throw new ReactionMappingException("Illegal atom mapping: map value " + mapNumber  +" is ued more than once", null);
                }
                productIndexByMap[mapNumber] = i;
                mappedProductAtomCount++;
                if (mapNumber >= nextMapNumber) {
                    nextMapNumber = mapNumber + 1;
                }
            }
        }
    }

    /**
     * With radius 0 it returns the unmapped atoms of each side. Each further round grows both
     * selections by one bond shell. It then adds reactant atoms whose numbers appear in the grown
     * product selection, and product atoms whose numbers appear in the updated reactant selection,
     * so the two sides stay matched through map numbers.
     */
    public ReactionTransform getTransform(int radius) {
        SelectionMolecule reactantSide;
        SelectionMolecule productSide;

        {
            Set<Integer> rootSet = new HashSet<Integer>();
            // Map number 0 marks atoms without a mapping, so the first selections hold the
            // unmapped atoms plus the bonds between them that selectMappedAtoms adds.
            rootSet.add(0); // unmapped

            reactantSide = selectMappedAtoms(fusedReactants, new SelectionMolecule(), rootSet);
            productSide = selectMappedAtoms(fusedProducts, new SelectionMolecule(), rootSet);
        }

        for (int i = 0; i < radius; ++i) {
            SelectionMolecule reactantSideExtended = extendSelection(reactantSide);
            SelectionMolecule productSideExtended = extendSelection(productSide);

            reactantSide = selectMappedAtoms(fusedReactants, reactantSideExtended,
                getMapsOfAtoms(getAtoms(productSideExtended)));
            // Takes its numbers from the reactantSide just recomputed, which already holds
            // reactantSideExtended plus the partners of productSideExtended. The product side
            // therefore ends the round with the partners of both.
            productSide = selectMappedAtoms(fusedProducts, productSideExtended,
                getMapsOfAtoms(getAtoms(reactantSide)));
        }

        return new ReactionTransform(fusedReactants, fusedProducts, reactantSide, productSide, radius);
    }

    // SELECTION OF MAPPED ATOMS

    private static Set<MolAtom> getAtomsWithGivenMaps(Molecule molecule, Set<Integer> maps) {
        // A linear scan over every atom, matching on the atom's current map number; passing {0}
        // collects all unmapped atoms.
        Set<MolAtom> atoms = new HashSet<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            MolAtom atom = molecule.getAtom(i);
            if (maps.contains(atom.getAtomMap())) {
                atoms.add(atom);
            }
        }
        return atoms;
    }

    private static Set<Integer> getMapsOfAtoms(Set<MolAtom> atoms) {
        Set<Integer> maps = new HashSet<Integer>();
        for (MolAtom atom : atoms) {
            // Repeated numbers collapse in the set. Unmapped atoms contribute 0, which makes
            // unmapped atoms eligible in the next selectMappedAtoms call.
            maps.add(atom.getAtomMap());
        }
        return maps;
    }

    private static Set<MolAtom> getAtoms(MoleculeGraph g) {
        // Sets give the selection loops constant-time membership checks instead of scanning the
        // selection's arrays.
        Set<MolAtom> atoms = new HashSet<MolAtom>();
        atoms.addAll(Arrays.asList(g.getAtomArray()));
        return atoms;
    }

    private static Set<MolBond> getBonds(MoleculeGraph g) {
        Set<MolBond> bonds = new HashSet<MolBond>();
        bonds.addAll(Arrays.asList(g.getBondArray()));
        return bonds;
    }

    /**
     * Grows the selection in place, and returns the same object. Every bond of every atom selected
     * at the start is added, along with the neighbour it leads to. The loop walks a fresh set
     * taken before any additions, so newly added atoms are not expanded in the same call; each
     * radius round in getTransform therefore adds exactly one bond shell.
     */
    private SelectionMolecule extendSelection(SelectionMolecule selection) {
        Set<MolAtom> selectedAtoms = getAtoms(selection);
        Set<MolBond> selectedBonds = getBonds(selection);

        for (MolAtom atom : getAtoms(selection)) {
            for (int i = 0; i < atom.getBondCount(); ++i) {
                MolAtom nextAtom = atom.getLigand(i);
                MolBond nextBond = atom.getBond(i);

                if (!selectedAtoms.contains(nextAtom)) {
                    selection.add(nextAtom);
                    selectedAtoms.add(nextAtom);

                    selection.add(nextBond);
                    selectedBonds.add(nextBond);
                } else if (selectedAtoms.contains(nextAtom) && !selectedBonds.contains(nextBond)) {
                    selection.add(nextBond);
                    selectedBonds.add(nextBond);
                }
            }
        }

        return selection;
    }

    /**
     * Adds to selection, in place, each atom of molecule whose map number is in maps. When such an
     * atom is newly added, its bonds are examined: a neighbour that is also in the set joins
     * together with the bond, and a bond to an already selected neighbour is added if absent.
     * Atoms that are already selected are skipped, so their bonds are not examined here.
     */
    private SelectionMolecule selectMappedAtoms(Molecule molecule, SelectionMolecule selection, Set<Integer> maps) {
        Set<MolAtom> selectedAtoms = getAtoms(selection);
        Set<MolBond> selectedBonds = getBonds(selection);

        Set<MolAtom> atomsWithGivenMaps = getAtomsWithGivenMaps(molecule, maps);
        for (MolAtom atom : atomsWithGivenMaps) {
            if (!selectedAtoms.contains(atom)) {
                selection.add(atom);
                selectedAtoms.add(atom);

                for (int i = 0; i < atom.getBondCount(); ++i) {
                    MolAtom nextAtom = atom.getLigand(i);
                    MolBond nextBond = atom.getBond(i);

                    if (!selectedAtoms.contains(nextAtom) && atomsWithGivenMaps.contains(nextAtom)) {
                        selection.add(nextAtom);
                        selectedAtoms.add(nextAtom);

                        selection.add(nextBond);
                        selectedBonds.add(nextBond);
                    } else if (selectedAtoms.contains(nextAtom) && !selectedBonds.contains(nextBond)) {
                        selection.add(nextBond);
                        selectedBonds.add(nextBond);
                    }
                }
            }
        }

        return selection;
    }

    // DETECTION OF BOND_BREAK AND BOND_CHANGE BONDS

    public boolean isOrphanReactantAtom(MolAtom reactantAtom) {
        // Orphan means no product atom holds the same map number, which covers every unmapped
        // atom.
        return getPairOfReactantAtom(reactantAtom) == null;
    }

    public boolean isOrphanProductAtom(MolAtom productAtom) {
        return getPairOfProductAtom(productAtom) == null;
    }

    /**
     * An atom changes when any of these holds: it has no product partner, its bond count differs
     * from its partner's, or one of its bonds leads to an unpaired neighbour, has no counterpart
     * at the partner, or has another type. Example: a reactant atom with three bonds paired to a
     * product atom with four returns true at the count check without inspecting any bond.
     */
    public boolean isChangingReactantAtom(MolAtom reactantAtom) {
        MolAtom productAtom = getPairOfReactantAtom(reactantAtom);
        if (productAtom == null) {
            return true;
        }

        if (reactantAtom.getBondCount() != productAtom.getBondCount()) {
            return true;
        }

        for (int i = 0; i < reactantAtom.getBondCount(); ++i) {
            MolBond reactantBond = reactantAtom.getBond(i);

            MolAtom reactantLigand = reactantAtom.getLigand(i);
            MolAtom productLigand = getPairOfReactantAtom(reactantLigand);
            if (productLigand == null) {
                return true;
            }

            // Looks for a bond between the partner atom and the neighbour's partner; null means
            // the two are not bonded in the products.
            MolBond productBond = productAtom.getBondTo(productLigand);
            if (productBond == null) {
                return true;
            }

            if (reactantBond.getType() != productBond.getType()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of isChangingReactantAtom, walking the product atom's bonds and finding partners
     * through reactantIndexByMap.
     */
    public boolean isChangingProductAtom(MolAtom productAtom) {
        MolAtom reactantAtom = getPairOfProductAtom(productAtom);

        if (reactantAtom == null) {
            return true;
        }

        if (productAtom.getBondCount() != reactantAtom.getBondCount()) {
            return true;
        }

        for (int i = 0; i < productAtom.getBondCount(); ++i) {
            MolBond productBond = productAtom.getBond(i);

            MolAtom productLigand = productAtom.getLigand(i);
            MolAtom reactantLigand = getPairOfProductAtom(productLigand);
            if (reactantLigand == null) {
                return true;
            }

            MolBond reactantBond = reactantAtom.getBondTo(reactantLigand);
            if (reactantBond == null) {
                return true;
            }

            if (productBond.getType() != reactantBond.getType()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calculates and marks the number of broken and changed bonds of the reaction.
     * Sets the bond masks in the original reaction and the working reaction.
     * @return 0: broken reactant bonds, 1: broken product bonds,
     * 2: changed reactant bonds, 3: changed product bonds
     */
    int[] countChangedBonds() {
        int reacBB = 0;
        int prodBB = 0;
        int reacBC = 0;
        int prodBC = 0;

        // For each working reactant bond, the bond of the original reaction is found through the
        // parallel atom arrays, so the same flags go to both. If both ends are paired, a missing
        // product bond counts as broken and a different type as changed, while an identical bond
        // is left alone. If an end is unpaired, the bond counts as broken only when that end holds
        // a map number. So a bond with one paired end and one unmapped end is neither flagged nor
        // counted.
        for (int i = 0; i < fusedReactants.getBondCount(); ++i) {
            MolBond reactantBond = fusedReactants.getBond(i);

            MolAtom reactantAtom1 = reactantBond.getAtom1();
            MolAtom reactantAtom2 = reactantBond.getAtom2();

            // Relies on fusedReactants and originalReactantAtoms sharing atom order, as set up in
            // setReaction.
            MolBond originalReactantBond =
                originalReactantAtoms[fusedReactants.indexOf(reactantAtom1)].getBondTo(
                originalReactantAtoms[fusedReactants.indexOf(reactantAtom2)]);

            MolAtom productAtom1 = getPairOfReactantAtom(reactantAtom1);
            MolAtom productAtom2 = getPairOfReactantAtom(reactantAtom2);

            if (productAtom1 != null && productAtom2 != null) {
                MolBond productBond = productAtom1.getBondTo(productAtom2);
                if (productBond == null) {
                    // The broken and changed branches pass different first arguments to setFlags
                    // with the same second one.
                    reactantBond.setFlags(8192, 61440);
                    originalReactantBond.setFlags(8192, 61440);
                    reacBB++;
                } else if (productBond.getType() != reactantBond.getType()) {
                    reactantBond.setFlags(12288, 61440);
                    originalReactantBond.setFlags(12288, 61440);
                    reacBC++;
                }
            } else if ((productAtom1 == null && reactantAtom1.getAtomMap() > 0) ||
                       (productAtom2 == null && reactantAtom2.getAtomMap() > 0)) {
                reactantBond.setFlags(8192, 61440);
                originalReactantBond.setFlags(8192, 61440);
                reacBB++;
            }
        }

        // Same rules for product bonds, with partners found through reactantIndexByMap: a product
        // bond whose paired ends are not bonded in the reactants is counted in prodBB.
        for (int i = 0; i < fusedProducts.getBondCount(); ++i) {
            MolBond productBond = fusedProducts.getBond(i);

            MolAtom productAtom1 = productBond.getAtom1();
            MolAtom productAtom2 = productBond.getAtom2();

            MolBond originalProductBond =
                originalProductAtoms[fusedProducts.indexOf(productAtom1)].getBondTo(
                originalProductAtoms[fusedProducts.indexOf(productAtom2)]);

            MolAtom reactantAtom1 = getPairOfProductAtom(productAtom1);
            MolAtom reactantAtom2 = getPairOfProductAtom(productAtom2);

            if (reactantAtom1 != null && reactantAtom2 != null) {
                MolBond reactantBond = reactantAtom1.getBondTo(reactantAtom2);
                if (reactantBond == null) {
                    productBond.setFlags(8192, 61440);
                    originalProductBond.setFlags(8192, 61440);
                    prodBB++;
                } else if (productBond.getType() != reactantBond.getType()) {
                    productBond.setFlags(12288, 61440);
                    originalProductBond.setFlags(12288, 61440);
                    prodBC++;
                }
            } else if ((reactantAtom1 == null && productAtom1.getAtomMap() > 0) ||
                       (reactantAtom2 == null && productAtom2.getAtomMap() > 0)) {
                productBond.setFlags(8192, 61440);
                originalProductBond.setFlags(8192, 61440);
                prodBB++;
            }
        }

        int[] result = new int[4];
        result[0] = reacBB;
        result[1] = prodBB;
        result[2] = reacBC;
        result[3] = prodBC;
        return result;
    }
}
