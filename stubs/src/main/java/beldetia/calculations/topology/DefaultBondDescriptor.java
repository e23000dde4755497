/*
 * Stand-in for the outside structure library, written from its callers: a number that tells bonds
 * apart, their type.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolBond;

public class DefaultBondDescriptor {

    public int getDescriptor(MolBond bond) {
        return bond.getType();
    }
}
