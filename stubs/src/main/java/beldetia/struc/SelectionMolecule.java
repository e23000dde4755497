/*
 * Stand-in for the outside structure library, written from its callers: a view that lists atoms
 * and bonds of a molecule without taking them from it.
 */
package beldetia.struc;

public class SelectionMolecule extends MoleculeGraph {

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
    }

    /**
     * Copies the selected atoms and bonds as new objects into target.
     */
    public void clonecopy(Molecule target) {
        copyTo(target);
    }
}
