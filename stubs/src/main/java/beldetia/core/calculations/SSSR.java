/*
 * Stand-in for the outside structure library, written from its callers: the smallest set of
 * smallest rings of a graph, found by the Chemistry Development Kit.
 */
package beldetia.core.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.graph.Cycles;

import java.util.Arrays;

public class SSSR {

    private MoleculeGraph graph;
    private int[][] rings = new int[0][];

    public void setGraph(MoleculeGraph graph) {
        this.graph = graph;
    }

    /**
     * Finds the rings of the graph set last.
     */
    public void startRingSearch(boolean flag) {
        int[][] paths = Cycles.sssr(CdkBridge.toCdk(graph)).paths();
        rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // CDK closes each path with its first atom again.
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
    }

    /**
     * @return the atom indices of each ring
     */
    public int[][] getRings() {
        return rings;
    }

    public int getRingCount() {
        return rings.length;
    }
}
