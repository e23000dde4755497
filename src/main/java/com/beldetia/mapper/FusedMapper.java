/*
 * Maps a reaction by running several mappers in turn, each on a fresh clone, and keeping the clone
 * with the highest ChainedScore result. Agents are stripped from each clone before mapping, those
 * already carrying map numbers are put back as reactants, and postProcess restores them as agents
 * on the chosen clone only. The winning numbers are copied onto the input by atom index and the
 * mapping style is appended; a score above 0.9 ends the search early.
 */
package com.beldetia.mapper;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class FusedMapper implements Mapper<RxnMolecule> {

    private static class Agent {

        private final Molecule molecule;
        private final boolean mapped;

        public Agent(Molecule molecule, boolean mapped) {
            this.molecule = molecule;
            this.mapped = mapped;
        }
    }

    /**
     * Both queues hold the same two mapper instances in opposite order, so a setting given to one
     * instance applies in either queue.
     */
    private final Queue<Mapper<RxnMolecule>> smallMappers;
    private final Queue<Mapper<RxnMolecule>> largeMappers;

    private boolean mark;
    private MappingStyle mappingStyle;
    private boolean keepMapping;

    public FusedMapper() {
        this.smallMappers = new LinkedList<Mapper<RxnMolecule>>();
        this.largeMappers = new LinkedList<Mapper<RxnMolecule>>();
        this.mappingStyle = MappingStyle.COMPLETE;
        this.keepMapping = true;
        final ControlMapper cm = new ControlMapper();
        final MCSBasedAutoMapper mcsMapper = new MCSBasedAutoMapper();
        mcsMapper.setIterateAllMatches(false);
        smallMappers.add(cm);
        smallMappers.add(mcsMapper);
        largeMappers.add(mcsMapper);
        largeMappers.add(cm);
    }

    @Override
    public boolean map(RxnMolecule molecule) {
        RxnMolecule best = null;
        // Starts below zero because getScore never returns less than zero, so the first successful
        // mapping always becomes best.
        double maxScore = -1d;
        Queue<Mapper<RxnMolecule>> queue = selectMappers(molecule);
        for (Mapper mapper : queue) {
            // Each attempt works on its own clone, so a failed or weaker mapper leaves no map
            // numbers on the input.
            RxnMolecule rxnMol = RxnMolecule.getReaction(molecule.cloneMoleculeWithDocument());
            List<Agent> agents = preProcess(rxnMol);
            mapper.setKeepMapping(keepMapping);
            if (mapper.map(rxnMol)) {
                double score = getScore(rxnMol);
                if (score > maxScore) {
                    maxScore = score;
                    postProcess(rxnMol, agents);
                    best = rxnMol;
                }
                // A first result scoring 0.95 stops the loop; one scoring 0.6 lets the next mapper
                // run, which replaces the best only if it scores higher.
                if (maxScore > 0.9D) {
                    break;
                }
            }
        }

        boolean result = false;
        if (best != null) {
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                molecule.getAtom(i).setAtomMap(best.getAtom(i).getAtomMap());
            }
            MappingStyleUtil.appendStyle(molecule, mark, mappingStyle, null);
            result = true;
        } else if (!keepMapping) {
            unMap(molecule);
        }

        return result;
    }

    /**
     * Multiplies the scores after clamping each at zero; with the single ChainedScore this is that
     * score or zero.
     */
    protected static double getScore(RxnMolecule rxnMol) {
        Score[] scores = new Score[]{new ChainedScore()};
        double result = 1d;
        for (Score score : scores) {
            result *= Math.max(score.score(rxnMol), 0.0D);
        }
        return result;
    }

    @Override
    public void setMappingStyle(MappingStyle mappingStyle) {
        this.mappingStyle = mappingStyle;
    }

    Mapper.MappingStyle getMappingStyle() {
        return mappingStyle;
    }

    @Override
    public void setMarkBonds(boolean markBonds) {
        // Walking smallMappers reaches both instances because largeMappers holds the same ones;
        // the mapping style, by contrast, is only stored here and used when appending the style.
        for (Mapper mapper : smallMappers) {
            mapper.setMarkBonds(markBonds);
        }
        mark = markBonds;
    }

    boolean isMarkBonds() {
        return mark;
    }

    private Queue<Mapper<RxnMolecule>> selectMappers(RxnMolecule molecule) {
        // Above 200 atoms the MCS-based mapper is tried first.
        if (molecule.getAtomCount() > 200) {
            return largeMappers;
        }
        return smallMappers;
    }

    @Override
    public void setKeepMapping(boolean keepMapping) {
        this.keepMapping = keepMapping;
    }

    boolean isKeepMapping() {
        return keepMapping;
    }

    private static void unMap(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * Removes the agents of the reaction. Agents that already carry atom maps are added back
     * as reactants, so the mappers can take them into account.
     */
    private static List<Agent> preProcess(RxnMolecule rxnMol) {
        final List<Agent> agents = new ArrayList<Agent>();
        while (rxnMol.getAgentCount() > 0) {
            // component type 2: agents
            Molecule agent = rxnMol.removeComponent(2, 0);
            agents.add(new Agent(agent, isMapped(agent)));
        }
        for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).mapped) {
                // component type 0: reactants
                rxnMol.addComponent(agents.get(i).molecule, 0);
            }
        }
        return agents;
    }

    /**
     * Undoes preProcess on the chosen clone: as many reactants as there were mapped agents are
     * removed, taking the last reactants as the ones preProcess added, and every removed agent is
     * added back as an agent.
     */
    private static void postProcess(RxnMolecule rxnMol, List<Agent> agents) {
        int mapped = 0;
        for (Agent agent : agents) {
            if (agent.mapped) {
                mapped++;
            }
        }
        int firstAgent = rxnMol.getReactantCount() - mapped;
        for (int i = rxnMol.getReactantCount() - 1; i >= firstAgent; i--) {
            rxnMol.removeComponent(0, i);
        }
        for (Agent agent : agents) {
            rxnMol.addComponent(agent.molecule, 2);
        }
    }

    private static boolean isMapped(Molecule molecule) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).getAtomMap() > 0) {
                return true;
            }
        }
        return false;
    }
}
