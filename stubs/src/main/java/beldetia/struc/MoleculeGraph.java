/*
 * Stand-in for the outside structure library, written from its callers: a graph of atoms and
 * bonds, kept in the order they were added.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MoleculeGraph {

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] result = new MolAtom[getAtomCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getAtom(i);
        }
        return result;
    }

    public List<MolAtom> getAtomReferenceList() {
        return Arrays.asList(getAtomArray());
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        MolBond[] result = new MolBond[getBondCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getBond(i);
        }
        return result;
    }

    /**
     * @return the index of the atom in this graph, or -1 if it is not here
     */
    public int indexOf(MolAtom atom) {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i) == atom) {
                return i;
            }
        }
        return -1;
    }

    public boolean canBeCT(MolBond bond) {
        throw new UnsupportedOperationException(Molecule.CHEMISTRY_ISSUE);
    }

    public int getStereo2(MolBond bond) {
        throw new UnsupportedOperationException(Molecule.CHEMISTRY_ISSUE);
    }

    /**
     * Copies the atoms of this graph, and the bonds of it that join two of them, as new objects
     * into target, in the same order.
     */
    void copyTo(Molecule target) {
        Map<MolAtom, MolAtom> copies = new IdentityHashMap<>();
        for (MolAtom atom : getAtomArray()) {
            MolAtom copy = atom.copy();
            copies.put(atom, copy);
            target.add(copy);
        }
        for (MolBond bond : getBondArray()) {
            MolAtom atom1 = copies.get(bond.getAtom1());
            MolAtom atom2 = copies.get(bond.getAtom2());
            if (atom1 != null && atom2 != null) {
                target.add(bond.copy(atom1, atom2));
            }
        }
    }
}
