/*
 * Stand-in for the outside structure library, written from its callers: a fixed picture of a
 * molecule graph with atoms grouped by descriptor.
 */
package beldetia.calculations.topology;

import beldetia.struc.Molecule;

public class Snapshot {

    static final String TODO = "Not yet written: issue 3, chemistry and topology stand-ins";

    public Snapshot(Molecule molecule) {
        throw new UnsupportedOperationException(TODO);
    }

    public Snapshot(Molecule molecule, DefaultAtomDescriptor atomDescriptor, DefaultBondDescriptor bondDescriptor) {
        throw new UnsupportedOperationException(TODO);
    }

    public long[] getAtoms() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getOriginal(int i) {
        throw new UnsupportedOperationException(TODO);
    }

    public int[][][] getConnectionTable() {
        throw new UnsupportedOperationException(TODO);
    }

    public static class Mapper {

        public static int[] getAtomMapping(Snapshot a, Snapshot b) {
            throw new UnsupportedOperationException(TODO);
        }
    }
}
