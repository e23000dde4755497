/*
 * Stand-in for the outside structure library, written from its callers: a molecule that owns its
 * atoms and bonds and is their parent.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;

import java.util.HashSet;
import java.util.Set;

public class Molecule extends MoleculeGraph {

    static final String CHEMISTRY_ISSUE = "Not yet written: issue 3, chemistry and topology stand-ins";

    public void add(MolAtom atom) {
        atoms.add(atom);
        atom.parent = this;
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        bond.parent = this;
    }

    /**
     * Removes the atom with its bonds.
     */
    public void removeAtom(MolAtom atom) {
        for (MolBond bond : atom.bonds) {
            bonds.remove(bond);
            bond.getOtherAtom(atom).bonds.remove(bond);
        }
        atom.bonds.clear();
        atoms.remove(atom);
        atom.parent = null;
    }

    public void fuse(Molecule molecule) {
        fuse(molecule, true);
    }

    /**
     * Appends the atoms and bonds of molecule themselves, not copies; the lists of molecule stay
     * as they were. With check, a map number of molecule that this one already holds is set to 0.
     */
    public void fuse(Molecule molecule, boolean check) {
        if (molecule == this) {
            return;
        }
        MolAtom[] fusedAtoms = molecule.getAtomArray();
        MolBond[] fusedBonds = molecule.getBondArray();
        if (check) {
            Set<Integer> maps = new HashSet<>();
            for (MolAtom atom : getAtomArray()) {
                maps.add(atom.getAtomMap());
            }
            for (MolAtom atom : fusedAtoms) {
                if (atom.getAtomMap() > 0 && maps.contains(atom.getAtomMap())) {
                    atom.setAtomMap(0);
                }
            }
        }
        for (MolAtom atom : fusedAtoms) {
            add(atom);
        }
        for (MolBond bond : fusedBonds) {
            add(bond);
        }
    }

    /**
     * A deep copy with atoms and bonds in the same order.
     */
    public Molecule cloneMolecule() {
        Molecule clone = new Molecule();
        copyTo(clone);
        return clone;
    }

    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }

    public void aromatize() {
        throw new UnsupportedOperationException(CHEMISTRY_ISSUE);
    }

    public void aromatize(int method) {
        throw new UnsupportedOperationException(CHEMISTRY_ISSUE);
    }

    public void getGrinv(int[] classes) {
        throw new UnsupportedOperationException(CHEMISTRY_ISSUE);
    }

    public int getParityType(int i) {
        throw new UnsupportedOperationException(CHEMISTRY_ISSUE);
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    public MoleculeGraph smol() {
        return this;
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
}
