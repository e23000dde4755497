/*
 * Stand-in for the outside structure library, written from its callers: a structure built on a
 * root molecule.
 */
package beldetia.struc;

public class RgMolecule {

    private final Molecule root;

    public RgMolecule(Molecule root) {
        this.root = root;
    }

    public Molecule getRoot() {
        return root;
    }
}
