/*
 * Stand-in for the outside structure library, written from its callers: a number that tells atoms
 * apart.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;

public class DefaultAtomDescriptor {

    public long getDescriptor(MolAtom atom) {
        throw new UnsupportedOperationException(Snapshot.TODO);
    }
}
