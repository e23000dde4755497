/*
 * Stand-in for the outside structure library, written from its callers: the smallest set of
 * smallest rings of a graph.
 */
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

public class SSSR {

    private static final String TODO = "Not yet written: issue 3, chemistry and topology stand-ins";

    public void setGraph(MoleculeGraph graph) {
        throw new UnsupportedOperationException(TODO);
    }

    public void startRingSearch(boolean flag) {
        throw new UnsupportedOperationException(TODO);
    }

    public int[][] getRings() {
        throw new UnsupportedOperationException(TODO);
    }

    public int getRingCount() {
        throw new UnsupportedOperationException(TODO);
    }
}
