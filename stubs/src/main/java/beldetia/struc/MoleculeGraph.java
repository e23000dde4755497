/*
 * Stand-in for the outside structure library, written from its callers: a graph of atoms and
 * bonds, kept in the order they were added.
 */
package beldetia.struc;

import org.openscience.cdk.stereo.Stereocenters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MoleculeGraph {

    private static final int CIS = 1;
    private static final int TRANS = 2;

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

    /**
     * @return true for a double bond whose two ends each carry two different further substituents
     */
    public boolean canBeCT(MolBond bond) {
        if (bond.getType() != MolBond.DOUBLE) {
            return false;
        }
        Stereocenters stereocenters = Stereocenters.of(CdkBridge.toCdk(this));
        return stereocenters.isStereocenter(indexOf(bond.getAtom1())) && stereocenters.isStereocenter(indexOf(bond.getAtom2()));
    }

    /**
     * @return for a double bond that can be cis or trans in a graph with 2D coordinates, CIS when
     *         the first further neighbours of its two ends lie on the same side, else TRANS; 0
     *         otherwise
     */
    public int getStereo2(MolBond bond) {
        if (getDim() != 2 || !canBeCT(bond)) {
            return 0;
        }
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        MolAtom ligand1 = firstLigandBesides(atom1, atom2);
        MolAtom ligand2 = firstLigandBesides(atom2, atom1);
        if (ligand1 == null || ligand2 == null) {
            return 0;
        }
        return side(atom1, atom2, ligand1) * side(atom1, atom2, ligand2) > 0 ? CIS : TRANS;
    }

    private static MolAtom firstLigandBesides(MolAtom atom, MolAtom other) {
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand != other) {
                return ligand;
            }
        }
        return null;
    }

    private static double side(MolAtom from, MolAtom to, MolAtom point) {
        return (to.getX() - from.getX()) * (point.getY() - from.getY()) - (to.getY() - from.getY()) * (point.getX() - from.getX());
    }

    /**
     * @return 2 when any atom has a non-zero 2D coordinate, else 0
     */
    public int getDim() {
        for (MolAtom atom : getAtomArray()) {
            if (atom.getX() != 0 || atom.getY() != 0) {
                return 2;
            }
        }
        return 0;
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
