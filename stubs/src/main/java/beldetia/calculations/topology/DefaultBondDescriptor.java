/*
 * Stand-in for the outside structure library, written from its callers: a number that tells bonds
 * apart.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolBond;

public class DefaultBondDescriptor {

    public long getDescriptor(MolBond bond) {
        throw new UnsupportedOperationException(Snapshot.TODO);
    }
}
