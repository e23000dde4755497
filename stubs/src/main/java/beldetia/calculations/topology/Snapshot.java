/*
 * Stand-in for the outside structure library, written from its callers: a fixed picture of a
 * molecule graph. Atoms are reordered so that equal descriptors stand together, groups in
 * ascending order of size, ties by descriptor, so the largest group is last.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class Snapshot {

    private final long[] atoms;
    private final int[] original;
    private final int[][][] connectionTable;

    public Snapshot(Molecule molecule) {
        this(molecule, new DefaultAtomDescriptor(), new DefaultBondDescriptor());
    }

    public Snapshot(Molecule molecule, DefaultAtomDescriptor atomDescriptor, DefaultBondDescriptor bondDescriptor) {
        int count = molecule.getAtomCount();
        long[] descriptors = new long[count];
        Map<Long, Integer> groupSizes = new HashMap<>();
        for (int i = 0; i < count; i++) {
            descriptors[i] = atomDescriptor.getDescriptor(molecule.getAtom(i));
            groupSizes.merge(descriptors[i], 1, Integer::sum);
        }
        original = IntStream.range(0, count).boxed()
            .sorted(Comparator.<Integer>comparingInt(i -> groupSizes.get(descriptors[i])).thenComparingLong(i -> descriptors[i]))
            .mapToInt(Integer::intValue).toArray();
        Map<MolAtom, Integer> position = new IdentityHashMap<>();
        atoms = new long[count];
        for (int k = 0; k < count; k++) {
            atoms[k] = descriptors[original[k]];
            position.put(molecule.getAtom(original[k]), k);
        }
        connectionTable = new int[count][][];
        for (int k = 0; k < count; k++) {
            MolAtom atom = molecule.getAtom(original[k]);
            List<int[]> row = new ArrayList<>();
            for (int b = 0; b < atom.getBondCount(); b++) {
                MolBond bond = atom.getBond(b);
                Integer neighbour = position.get(atom.getLigand(b));
                if (neighbour != null) {
                    row.add(new int[]{neighbour, bondDescriptor.getDescriptor(bond)});
                }
            }
            connectionTable[k] = row.toArray(new int[0][]);
        }
    }

    /**
     * @return the atom descriptors in snapshot order
     */
    public long[] getAtoms() {
        return atoms;
    }

    /**
     * @return the index in the molecule of snapshot atom i
     */
    public int getOriginal(int i) {
        return original[i];
    }

    /**
     * @return for each snapshot atom one {neighbour snapshot index, bond descriptor} per bond
     */
    public int[][][] getConnectionTable() {
        return connectionTable;
    }

    public static class Mapper {

        /**
         * @return m pairing each snapshot atom i of a with m[i] of b so that descriptors and bonds
         *         agree exactly, or null when there is none
         */
        public static int[] getAtomMapping(Snapshot a, Snapshot b) {
            if (a.atoms.length != b.atoms.length) {
                return null;
            }
            int[] mapping = new int[a.atoms.length];
            return extend(a, b, mapping, new boolean[mapping.length], 0) ? mapping : null;
        }

        private static boolean extend(Snapshot a, Snapshot b, int[] mapping, boolean[] used, int i) {
            if (i == mapping.length) {
                return true;
            }
            for (int j = 0; j < mapping.length; j++) {
                if (!used[j] && a.atoms[i] == b.atoms[j]
                    && a.connectionTable[i].length == b.connectionTable[j].length && bondsAgree(a, b, mapping, i, j)) {
                    mapping[i] = j;
                    used[j] = true;
                    if (extend(a, b, mapping, used, i + 1)) {
                        return true;
                    }
                    used[j] = false;
                }
            }
            return false;
        }

        /**
         * Each bond of i to an atom mapped before it has its counterpart at j.
         */
        private static boolean bondsAgree(Snapshot a, Snapshot b, int[] mapping, int i, int j) {
            for (int[] entry : a.connectionTable[i]) {
                if (entry[0] < i && !hasBond(b.connectionTable[j], mapping[entry[0]], entry[1])) {
                    return false;
                }
            }
            return true;
        }

        private static boolean hasBond(int[][] row, int neighbour, int descriptor) {
            for (int[] entry : row) {
                if (entry[0] == neighbour && entry[1] == descriptor) {
                    return true;
                }
            }
            return false;
        }
    }
}
