/*
 * Stand-in for the outside structure library, written from its callers: the bonds of a graph
 * looked up by the indices of their two atoms.
 */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class BondTable {

    private final int[][] bondIndex;

    public BondTable(MoleculeGraph graph) {
        bondIndex = new int[graph.getAtomCount()][graph.getAtomCount()];
        for (int[] row : bondIndex) {
            java.util.Arrays.fill(row, -1);
        }
        for (int b = 0; b < graph.getBondCount(); b++) {
            MolBond bond = graph.getBond(b);
            int i = graph.indexOf(bond.getAtom1());
            int j = graph.indexOf(bond.getAtom2());
            bondIndex[i][j] = b;
            bondIndex[j][i] = b;
        }
    }

    public int getAtomCount() {
        return bondIndex.length;
    }

    /**
     * @return the index of the bond joining atoms i and j, or -1
     */
    public int getBondIndex(int i, int j) {
        return bondIndex[i][j];
    }
}
