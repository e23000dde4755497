/*
 * Prepares a reaction for mapping and later copies the resulting map numbers back. setReaction
 * optionally aromatizes the given reaction, clones it, records the clone's atoms by index and
 * optionally clears their map numbers. It then builds a ReactionMapping over the clone, whose
 * setters write map numbers onto those same clone atoms. finalizeMapping copies each clone atom's
 * number onto the atom with the same index in the given reaction, so setReaction must precede it
 * and the count methods.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

/**
 * Stores the state of the reaction when it is simplified for mapping purposes.
 * Reaction simplification steps: aromatization, clearing of atom maps.
 */
class ReactionSimplifier {

    RxnMolecule origReaction;

    boolean includeAgents;

    boolean keepAtomMaps;

    RxnMolecule simpleReaction;

    // the atoms of simpleReaction, whose atom maps are copied
    // back to origReaction when mapping is over
    MolAtom simpleAtoms[];

    ReactionMapping reactionMapping;

    public void setReaction(RxnMolecule origReaction, boolean includeAgents, boolean keepAtomMaps, int aromatizeBasic)
        throws ReactionMappingException {
        this.origReaction = origReaction;
        this.includeAgents = includeAgents;
        this.keepAtomMaps = keepAtomMaps;

        // Aromatization runs on origReaction itself before cloning, so the caller's reaction
        // changes as well and the clone starts aromatized; a value of -1 or below skips this step.
        if (aromatizeBasic > -1) {
            this.origReaction.aromatize(aromatizeBasic);
        }

        simpleReaction = (RxnMolecule)this.origReaction.cloneMolecule();
        // Sized by origReaction's atom count and filled by index from the clone; finalizeMapping
        // pairs position i here with atom i of origReaction.
        simpleAtoms = new MolAtom[this.origReaction.getAtomCount()];
        for (int i = 0; i < simpleAtoms.length; ++i) {
            simpleAtoms[i] = simpleReaction.getAtom(i);
        }

        // Clearing happens on the clone before ReactionMapping is built, so initMapping finds no
        // mapped atoms and nextMapNumber starts at 1.
        if (!keepAtomMaps) {
            for (int i = 0; i < simpleAtoms.length; ++i) {
                simpleReaction.getAtom(i).setAtomMap(0);
            }
        }

        reactionMapping = new ReactionMapping();
        reactionMapping.setReaction(simpleReaction, includeAgents);
    }

    public RxnMolecule getOrigReaction() {
        return origReaction;
    }

    public RxnMolecule getSimpleReaction() {
        return simpleReaction;
    }

    public ReactionMapping getReactionMapping() {
        return reactionMapping;
    }

    public int getOrigAtomCount() {
        return origReaction.getAtomCount();
    }

    public int getOrigMappedAtomCount() {
        int count = 0;
        for (int i = 0; i < origReaction.getAtomCount(); ++i) {
            if (origReaction.getAtom(i).getAtomMap() > 0) {
                count++;
            }
        }
        return count;
    }

    public int getOrigUnmappedAtomCount() {
        int count = 0;
        for (int i = 0; i < origReaction.getAtomCount(); ++i) {
            if (origReaction.getAtom(i).getAtomMap() == 0) {
                count++;
            }
        }
        return count;
    }

    public int getSimpleAtomCount() {
        return origReaction.getAtomCount();
    }

    public int getSimpleMappedAtomCount() {
        int count = 0;
        for (int i = 0; i < simpleReaction.getAtomCount(); ++i) {
            if (simpleReaction.getAtom(i).getAtomMap() > 0) {
                count++;
            }
        }
        return count;
    }

    public int getSimpleUnmappedAtomCount() {
        int count = 0;
        for (int i = 0; i < simpleReaction.getAtomCount(); ++i) {
            if (simpleReaction.getAtom(i).getAtomMap() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies every clone atom's map number, zeros included, over the number held by the matching
     * atom of origReaction.
     */
    public void finalizeMapping() {
        for (int i = 0; i < origReaction.getAtomCount(); ++i) {
            origReaction.getAtom(i).setAtomMap(simpleAtoms[i].getAtomMap());
        }
    }
}
