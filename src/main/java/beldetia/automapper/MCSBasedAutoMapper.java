/*
 * Turns reactant, agent and product molecules into one reaction and assigns atom maps to it. The
 * shared ReactionMapping from the ReactionSimplifier passes through each module from
 * getMapperModules in turn, then finalizeMapping writes the result back onto the input reaction.
 * mapReaction runs this path only for its effect and reports any failure as false. mapAndCollect
 * can also snapshot every phase into MapperPhaseResults. keepMapping reaches the simplifier and
 * the MCS module, so maps already on the input steer the search. mark is separate and needs a
 * fully mapped reaction.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.ReactionMapper;
import com.beldetia.mapper.marker.MarkerUtil;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is able to map reactions using an MCS based algorithm. When
 * {@code keepMapping} is set, the atom maps already present on the input
 * reaction are taken into account and kept.
 *
 * The reaction is first reduced by a {@link ReactionSimplifier}, then the
 * mapper modules are run on the simplified reaction, and finally the mapping
 * is converted back to the original reaction.
 */
public class MCSBasedAutoMapper extends ReactionMapper
{
    /**
     * Passed to ReactionSimplifier.setReaction as its agents flag.
     */
    static final boolean  INCLUDE_AGENTS = false;
    /**
     * Handed unchanged to ReactionSimplifier.setReaction as its last argument.
     */
    static final int      AROM_METHOD = 2;
    /**
     * Used only in the collecting branches, as the getTransform radius for each phase snapshot.
     */
    static final int      DEBUG_TRANSFORM_RADIUS = 2;
    /**
     * Read whenever getMapperModules builds a new MCS module, so a change applies from the next
     * mapping on.
     */
    private boolean iterateAllMatches = false;

    public static String getVersion()
    {
       return "v01";
    }

    /**
     * @return true if the reaction has been mapped successfully
     */
    @Override
    protected boolean mapReaction(final Molecule reactants, final Molecule agents, final Molecule products)
    {
        try
        {
            final RxnMolecule reaction = new RxnMolecule();
            // component types: 0 - reactant, 2 - agent, 1 - product
            reaction.addComponent(reactants, 0);
            reaction.addComponent(agents, 2);
            reaction.addComponent(products, 1);
            // Stays null unless keepMapping is set; then it holds the maps that were on the input
            // before mapping, so appendStyle can take them into account.
            int[] couples = null;
            if (keepMapping)
            {
                couples = MappingStyleUtil.getMapping(reaction);
            }
            // With false, no phase records are made and the returned array, all null, is ignored.
            mapAndCollect(reaction, false);
            MappingStyleUtil.appendStyle(reaction, mark, mappingStyle, couples);
            return true;
        }
        catch (AutoMapperException ex)
        {
            // mapAndCollect wraps every exception it meets, including a heuristic module's
            // IllegalStateException, so any failure ends here as false.
            return false;
        }
    }

    MapperPhaseResults[] mapAndCollect(final RxnMolecule reaction, final boolean isCollectResults) throws AutoMapperException
    {
        // Slot layout: 0 INPUT, 1 OUTPUT, 2 SIMPLIFIER, one slot per module from 3, then
        // CONVERTER. With the two modules of getMapperModules that is MCES at 3, HEURISTIC at 4
        // and CONVERTER at 5, and slot 6 stays null.
        final MapperPhaseResults[] r = new MapperPhaseResults[7];
        Arrays.fill(r, null);

        try
        {
            int idx = 0;
            long time = 0;

            ReactionSimplifier rs = null;
            long time0 = 0;
            String error = null;

            time = System.currentTimeMillis();
            // rs is assigned before setReaction runs, so the lines below still have a simplifier
            // when setReaction fails in collecting mode.
            try
            {
                rs = new ReactionSimplifier();
                rs.setReaction(reaction, INCLUDE_AGENTS, keepMapping, AROM_METHOD);
            }
            catch (ReactionMappingException ex)
            {
                // Without collection, a simplifier failure ends the run through the outer catch;
                // with collection, its text goes into the SIMPLIFIER record and mapping goes on.
                if (!isCollectResults)
                {
                    throw ex;
                }
                error = ex.toString();
            }
            // Simplifier time covers both construction and setReaction.
            time0 = System.currentTimeMillis() - time;

            ReactionMapping rm = rs.getReactionMapping();

            if (isCollectResults)
            {
                r[idx] = new MapperPhaseResults();
                r[idx].phaseType = MapperPhaseType.INPUT;
                // The input is no processing step, so its time is 0 and its counts come from the
                // original, unsimplified reaction.
                r[idx].timeMillis = 0;
                r[idx].atomCount = rs.getOrigAtomCount();
                r[idx].mappedAtomCount = rs.getOrigMappedAtomCount();
                r[idx].reaction = (RxnMolecule) rs.getOrigReaction().cloneMolecule();

                // output phase
                idx++;
                // Placeholder; it is only filled in at the end, from the converter record.
                r[idx] = new MapperPhaseResults();
                r[idx].phaseType = MapperPhaseType.OUTPUT;

                ++idx;

                r[idx] = new MapperPhaseResults();
                r[idx].phaseType = MapperPhaseType.SIMPLIFIER;
                r[idx].timeMillis = time0;
                r[idx].atomCount = rs.getSimpleAtomCount();
                r[idx].mappedAtomCount = rs.getSimpleMappedAtomCount();
                r[idx].error = error;
                int[] bondCounts = rm.countChangedBonds();
                r[idx].count1 = bondCounts[0];
                r[idx].count2 = bondCounts[1];
                r[idx].count3 = bondCounts[2];
                r[idx].count4 = bondCounts[3];
                r[idx].reaction = (RxnMolecule) rm.getReaction().cloneMolecule();

                final ReactionTransform rt = rm.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule m1 = new Molecule();
                rt.getReactantSide().clonecopy(m1);
                r[idx].reactantSide = m1;

                Molecule m2 = new Molecule();
                rt.getProductSide().clonecopy(m2);
                r[idx].productSide = m2;
            }

            // Every module works on the same rm, so each sees the maps set by the ones before it;
            // the MCS module runs first and the heuristic one after.
            final MapperModule[] mm = this.getMapperModules();
            for (int j = 0; j < mm.length; j++)
            {
                final MapperModule m = mm[j];

                time = System.currentTimeMillis();
                error = null;
                // Exceptions from a module are not caught here, so they abort the run even in
                // collecting mode.
                m.map(rm);
                time = System.currentTimeMillis() - time;

                if (isCollectResults)
                {
                    idx++;
                    r[idx] = new MapperPhaseResults();
                    r[idx].phaseType = m.getPhaseType();
                    r[idx].timeMillis = time;
                    r[idx].atomCount = rm.getAtomCount();
                    r[idx].mappedAtomCount = rm.getMappedAtomCount();
                    r[idx].error = error;
                    int[] bondCounts = rm.countChangedBonds();
                    r[idx].count1 = bondCounts[0];
                    r[idx].count2 = bondCounts[1];
                    r[idx].count3 = bondCounts[2];
                    r[idx].count4 = bondCounts[3];
                    r[idx].reaction = (RxnMolecule) rm.getReaction().cloneMolecule();

                    final ReactionTransform rt = rm.getTransform(DEBUG_TRANSFORM_RADIUS);
                    Molecule mm1 = new Molecule();
                    rt.getReactantSide().clonecopy(mm1);
                    r[idx].reactantSide = mm1;

                    Molecule mm2 = new Molecule();
                    rt.getProductSide().clonecopy(mm2);
                    r[idx].productSide = mm2;
                }
            }

            time = System.currentTimeMillis();
            error = null;
            // Writes the mapping found on the simplified reaction back onto the original one.
            rs.finalizeMapping();
            time = System.currentTimeMillis() - time;

            if (isCollectResults)
            {
                // rm describes the simplified reaction, so a new ReactionMapping over the original
                // reaction is used to count the converted result.
                ReactionMapping rm2 = new ReactionMapping();
                rm2.setReaction(rs.getOrigReaction(), rs.includeAgents);

                idx++;
                r[idx] = new MapperPhaseResults();
                r[idx].phaseType = MapperPhaseType.CONVERTER;
                r[idx].timeMillis = time;
                r[idx].atomCount = rm2.getAtomCount();
                r[idx].mappedAtomCount = rm2.getMappedAtomCount();
                r[idx].error = error;
                int[] bondCounts = rm2.countChangedBonds();
                r[idx].count1 = bondCounts[0];
                r[idx].count2 = bondCounts[1];
                r[idx].count3 = bondCounts[2];
                r[idx].count4 = bondCounts[3];
                r[idx].reaction = (RxnMolecule) rm2.getReaction().cloneMolecule();

                final ReactionTransform rt = rm2.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule mm1 = new Molecule();
                rt.getReactantSide().clonecopy(mm1);
                r[idx].reactantSide = mm1;

                Molecule mm2 = new Molecule();
                rt.getProductSide().clonecopy(mm2);
                r[idx].productSide = mm2;
            }

            if (isCollectResults)
            {
                // the output phase summarizes the last (converter) phase
                int idx2 = 1;
                long time2 = 0;
                // OUTPUT time sums every slot from SIMPLIFIER to CONVERTER; for 5, 30, 10 and 2 ms
                // that is 47 ms. INPUT is left out.
                for (int j = 2; j <= idx; j++)
                {
                    time2 += r[j].timeMillis;
                }

                r[idx2].timeMillis = time2;
                r[idx2].atomCount = r[idx].atomCount;
                r[idx2].mappedAtomCount = r[idx].mappedAtomCount;
                r[idx2].count1 = r[idx].count1;
                r[idx2].count2 = r[idx].count2;
                r[idx2].count3 = r[idx].count3;
                r[idx2].count4 = r[idx].count4;
                // The same reaction and side molecule objects are shared with the converter
                // record, not duplicated.
                r[idx2].reaction = r[idx].reaction;
                r[idx2].reactantSide = r[idx].reactantSide;
                r[idx2].productSide = r[idx].productSide;
            }
        }
        catch (Exception exc)
        {
            // Any exception, checked or not, leaves this method only as an AutoMapperException.
            throw new AutoMapperException("Internal exception in AutoMapper", exc);
        }

        return r;
    }
    
    /**
     * Mark the template in a reaction after a successful reaction mapping. The
     * algorithm only works with a fully mapped input.
     * @param rxn the atom mapped Reaction
     * @throws IllegalArgumentException the reaction is not fully mapped
     */
    public void mark(final RxnMolecule rxn)
        throws IllegalArgumentException
    {
        // Every atom needs a nonzero map; one atom with map 0 is enough to refuse the reaction.
        final MolAtom[] atoms = rxn.getAtomArray();
        boolean hasUnmappedAtom = false;
        for (final MolAtom ma : atoms)
        {
            if (ma.getAtomMap() == 0)
            {
                hasUnmappedAtom = true;
                break;
            }
        }
        if (hasUnmappedAtom)
        {
            throw new IllegalArgumentException("The provided reaction is not fully mapped!");
        }

        MarkerUtil.markReactionCenter(MarkerUtil.createMap(rxn), rxn);
    }

    protected MapperModule[] getMapperModules()
    {
        // Order matters: the MCS module runs first, with keepMapping as its atom-map matching, and
        // the heuristic module maps what it leaves.
        final List<MapperModule> mapperModuleList = new ArrayList<>(3);
        mapperModuleList.add(new MaxCliqueMCSBasedMapperModule(iterateAllMatches, keepMapping));
        mapperModuleList.add(new HeuristicMapperModule());
        
        return mapperModuleList.toArray(new MapperModule[mapperModuleList.size()]);
    }

    public boolean isIterateAllMatches()
    {
        return iterateAllMatches;
    }

    /**
     * If iterateAllMatches is true, then a limited number of MCS matches will
     * be checked for the one which has the highest score (score is calculated by 
     * {@link com.beldetia.mapper.score.ChainedScore} and 
     * {@link com.beldetia.mapper.score.MappingScoreGeneratorZsM}, and the product
     * of these scores will be taken as the score of the mapper).
     * 
     * @param iterateAllMatches set to true if the matches should be checked,
     *          false otherwise
     */
    public void setIterateAllMatches(boolean iterateAllMatches)
    {
        this.iterateAllMatches = iterateAllMatches;
    }
}
