/*
 * Stand-in for the outside structure library, written from its callers: a number that tells atoms
 * apart by element, charge and mass.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;

public class DefaultAtomDescriptor {

    public long getDescriptor(MolAtom atom) {
        return ((long) atom.getAtno() * 1000 + atom.getMassno()) * 1000 + 500 + atom.getCharge();
    }
}
