/*
 * Pairs atoms of the fused reactants with atoms of the fused products through a maximum common
 * substructure search and writes each pair into the shared ReactionMapping. By default the first
 * search result is applied. With iterateAllMatches, up to MATCH_COUNT_LIMIT results are applied
 * one after another and scored. After each one the atom maps are restored from a snapshot taken
 * before the first try, and finally the best-scoring result is applied again.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;
import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;

class MaxCliqueMCSBasedMapperModule implements MapperModule {
    
    /**
     * At most 20 search results, the first included, are scored in iterate mode.
     */
    private static final int MATCH_COUNT_LIMIT = 20;
    private boolean iterateAllMatches = false;

    /**
     * Passed to the search options; MCSBasedAutoMapper sets it from keepMapping, so present maps
     * restrict which atoms may match.
     */
    private final boolean atomMapMatching;

    public boolean isIterateAllMatches() {
        return iterateAllMatches;
    }

    public void setIterateAllMatches(final boolean iterateAllMatches)
    {
        this.iterateAllMatches = iterateAllMatches;
    }

    public MaxCliqueMCSBasedMapperModule(final boolean iterateAllMatches,
                                         final boolean atomMapMatching)
    {
        this.iterateAllMatches = iterateAllMatches;
        this.atomMapMatching = atomMapMatching;
    }

    @Override
    public void map(final ReactionMapping rm)
    {
        final Molecule mFused1 = rm.getFusedReactants();
        final Molecule mFused2 = rm.getFusedProducts();

        // Element and bond type must agree, while charge may differ. Fragments of a single atom
        // count, and the order of the two molecules does not matter to the search.
        final MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(
                new McsSearchOptions.Builder()
                        .atomTypeMatching(true)
                        .bondTypeMatching(true)
                        .chargeMatching(false)
                        .minFragmentSize(1)
                        .orderSensitive(false)
                        .atomMapMatching(atomMapMatching)
                        .build()
        );
        mcs.setMolecules(mFused1, mFused2);

        mcs.setSearchMode(SearchMode.NORMAL);

        if (iterateAllMatches) {
            double bestScore = 0;
            McsSearchResult max = null;

            // If this first result is null the loop never runs, max stays null and rm is left
            // unchanged.
            McsSearchResult res = mcs.nextResult();

            // Snapshots of the maps before any trial, which reset uses to undo each trial.
            final int[] mapping1 = getMapping(mFused1);
            final int[] mapping2 = getMapping(mFused2);

            for (int i = 0; i < MATCH_COUNT_LIMIT && res != null; i++) {
                appendResult(res, rm);
                final double score = getScore(rm);
                // The comparison is strict and bestScore starts at 0, so ties keep the earlier
                // result. If every score is 0, nothing is chosen and no mapping is applied.
                if (score > bestScore) {
                    bestScore = score;
                    max = res;
                }

                // Each trial starts from the same maps, so its score is not affected by earlier
                // trials.
                reset(rm, mapping1, mapping2);
                res = mcs.hasNextResult() ? mcs.nextResult() : null;
            }

            if (max != null) {
                // The best result is applied again because reset undid it after scoring.
                appendResult(max, rm);
            }

        } else {
            appendResult(mcs.nextResult(), rm);
        }
    }

    /**
     * Appends search result to the reaction mapping atom mapping
     */
    protected void appendResult(final McsSearchResult result,
                                final ReactionMapping rm) {
        final Molecule hostMolecule = rm.getFusedReactants();
        final Molecule matchedMolecule = rm.getFusedProducts();
        // Indexed by reactant atom; each value is the matched product atom's index, or -1 for no
        // match.
        final int[] mapping = result.getAtomMapping();
        for (int h = 0; h < hostMolecule.getAtomCount(); ++h)
        {
            final int m = mapping[h];
            if (m != -1)
            {
                // atoms not yet mapped together with the same atom map value
                // are registered as a mapped pair
                int hostAtomMap = hostMolecule.getAtom(h).getAtomMap();
                int matchedAtomMap = matchedMolecule.getAtom(m).getAtomMap();
                // A pair is skipped only when both atoms already carry the same nonzero map. So 3
                // and 3 is skipped, while 3 and 5, or 0 and 4, are mapped.
                if (hostAtomMap == 0 || matchedAtomMap == 0 || hostAtomMap != matchedAtomMap) {
                    rm.setMappedAtomPair(hostMolecule.getAtom(h), matchedMolecule.getAtom(m));
                }
            }
        }
    }

    protected double getScore(final ReactionMapping mapping){
        final RxnMolecule molecule = mapping.getReaction();
        final Score[] scores = new Score[2];
        scores[0] = new ChainedScore();
        scores[1] = new MappingScoreGeneratorZsM();
        double score = 1;
        for (final Score s : scores) {
            // Negative scores are clamped to 0 before multiplying. For example, 0.8 and -0.2 give
            // 0, so such a match can never win.
            score *= (Math.max(s.score(molecule), 0));
        }
        return score;
    }

    protected void reset(final ReactionMapping reactionMapping, final int[] mapping1, final int[] mapping2) {
        final Molecule molecule1 = reactionMapping.getFusedReactants();
        final Molecule molecule2 = reactionMapping.getFusedProducts();
        // Map numbering restarts at 1 before the saved maps are written back.
        reactionMapping.setNextMapNumber(1);
        // The loop stops at the shorter of the molecule and its snapshot.
        for (int i = 0; i < molecule1.getAtomCount() && i < mapping1.length; ++i) {
            reactionMapping.setReactantAtomMap(molecule1.getAtom(i), mapping1[i]);
        }
        for (int i = 0; i < molecule2.getAtomCount() && i < mapping2.length; ++i) {
            reactionMapping.setProductAtomMap(molecule2.getAtom(i), mapping2[i]);
        }
    }

    private static int[] getMapping(final Molecule molecule){
        int[] mapping = new int[molecule.getAtomCount()];

        for(int i=0; i < mapping.length; ++i){
            mapping[i] = molecule.getAtom(i).getAtomMap();
        }

        return mapping;
    }

	@Override
	public MapperPhaseType getPhaseType() {
		return MapperPhaseType.MCES;
	}

    
}
