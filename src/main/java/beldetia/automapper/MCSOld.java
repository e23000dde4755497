package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maximum common substructure search between a query and a target fragment for AutoMapperOld. It
 * finds one connected common part by backtracking growth: the lowest open query atom bonded to the
 * part is paired in turn with each fitting free target atom bonded to the partners, and then left
 * out. Matched atoms keep the same bonds among themselves on both sides. Each pair tried is a step.
 */
class MCSOld {

    /**
     * Added to a bond code when the bond lies in a ring.
     */
    private static final int RING = 16;

    private Molecule query;
    private Molecule target;
    private boolean ignoreAtomType;
    private boolean ignoreIsotopes = true;
    private boolean ignoreBondType;
    private boolean dontBreakRingBonds;
    private int minimumCommonSize = 1;
    private int mode = 2;
    private long stepCountLimit;
    private boolean[] queryExcluded;
    private boolean[] targetExcluded;
    private long stepCount;
    private int[] result;
    /**
     * Bond codes between atom pairs (0 for none), neighbour lists and atom labels of each side.
     */
    private int[][] qBond;
    private int[][] tBond;
    private int[][] qAdj;
    private int[][] tAdj;
    private int[] qLabel;
    private int[] tLabel;
    /**
     * The part being grown: partner of each query and of each target atom, or -1. Blocked query
     * atoms are excluded or left out in the current branch.
     */
    private int[] map;
    private int[] inverse;
    private boolean[] blocked;
    private int size;
    private int bestSize;
    private boolean done;

    void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        queryExcluded = new boolean[query.getAtomCount()];
        targetExcluded = new boolean[target.getAtomCount()];
    }

    void setIgnoreAtomType(boolean ignoreAtomType) {
        this.ignoreAtomType = ignoreAtomType;
    }

    void setIgnoreIsotopes(boolean ignoreIsotopes) {
        this.ignoreIsotopes = ignoreIsotopes;
    }

    void setIgnoreBondType(boolean ignoreBondType) {
        this.ignoreBondType = ignoreBondType;
    }

    void setDontBreakRingBonds(boolean dontBreakRingBonds) {
        this.dontBreakRingBonds = dontBreakRingBonds;
    }

    void setMinimumCommonSize(int minimumCommonSize) {
        this.minimumCommonSize = minimumCommonSize;
    }

    /**
     * 2 searches thoroughly; 3 stops at the first part of the minimum size that cannot be grown.
     */
    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 0 or less means no limit; past the limit the best part found so far stands.
     */
    void setStepCountLimit(long stepCountLimit) {
        this.stepCountLimit = stepCountLimit;
    }

    void excludeQueryAtom(int index) {
        queryExcluded[index] = true;
    }

    void excludeTargetAtom(int index) {
        targetExcluded[index] = true;
    }

    /**
     * Every part is grown from its lowest query atom, so each start atom is blocked once its
     * pairs are done.
     *
     * @return true when a connected common part of at least the minimum size was found
     */
    boolean search() {
        qBond = bonds(query);
        tBond = bonds(target);
        qAdj = adjacency(qBond);
        tAdj = adjacency(tBond);
        qLabel = labels(query);
        tLabel = labels(target);
        map = new int[qBond.length];
        inverse = new int[tBond.length];
        Arrays.fill(map, -1);
        Arrays.fill(inverse, -1);
        blocked = queryExcluded.clone();
        bestSize = Math.max(minimumCommonSize, 1) - 1;
        result = null;
        stepCount = 0;
        done = false;
        for (int i = 0; i < map.length && !done; i++) {
            for (int j = 0; j < inverse.length && !done && !blocked[i]; j++) {
                if (!targetExcluded[j] && qLabel[i] == tLabel[j] && !overLimit()) {
                    pair(i, j);
                    grow();
                    unpair(i, j);
                }
            }
            blocked[i] = true;
        }
        return result != null;
    }

    /**
     * @return for each query atom the target atom index or -1; null when search found nothing
     */
    int[] getResult() {
        return result;
    }

    long getStepCount() {
        return stepCount;
    }

    private void grow() {
        if (size > bestSize) {
            bestSize = size;
            result = map.clone();
        }
        int u = -1;
        int w = -1;
        for (int i = 0; i < map.length && u < 0; i++) {
            for (int k = 0; k < qAdj[i].length && map[i] < 0 && !blocked[i] && u < 0; k++) {
                if (map[qAdj[i][k]] >= 0) {
                    u = i;
                    w = qAdj[i][k];
                }
            }
        }
        if (u < 0) {
            done |= mode == 3 && result != null;
            return;
        }
        if (done || size + bound() <= bestSize) {
            return;
        }
        for (int v : tAdj[map[w]]) {
            if (inverse[v] < 0 && !targetExcluded[v] && qLabel[u] == tLabel[v] && !overLimit() && fits(u, v)) {
                pair(u, v);
                grow();
                unpair(u, v);
            }
        }
        blocked[u] = true;
        grow();
        blocked[u] = false;
    }

    private boolean overLimit() {
        done = done || ++stepCount > stepCountLimit && stepCountLimit > 0;
        return done;
    }

    /**
     * True when u and v have the same bonds, by bondsMatch, to every matched pair.
     */
    private boolean fits(int u, int v) {
        for (int k : qAdj[u]) {
            if (map[k] >= 0 && !bondsMatch(qBond[u][k], tBond[v][map[k]])) {
                return false;
            }
        }
        for (int x : tAdj[v]) {
            if (inverse[x] >= 0 && qBond[u][inverse[x]] == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean bondsMatch(int q, int t) {
        return t != 0 && (ignoreBondType || (q & 15) == (t & 15)) && (!dontBreakRingBonds || (q & RING) == (t & RING));
    }

    /**
     * The most atoms the part can still gain: free atoms of each label counted on both sides.
     */
    private int bound() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int i = 0; i < map.length; i++) {
            if (map[i] < 0 && !blocked[i]) {
                counts.merge(qLabel[i], 1, Integer::sum);
            }
        }
        int gain = 0;
        for (int j = 0; j < inverse.length; j++) {
            if (inverse[j] < 0 && !targetExcluded[j] && counts.getOrDefault(tLabel[j], 0) > 0) {
                counts.merge(tLabel[j], -1, Integer::sum);
                gain++;
            }
        }
        return gain;
    }

    private void pair(int i, int j) {
        map[i] = j;
        inverse[j] = i;
        size++;
    }

    private void unpair(int i, int j) {
        map[i] = -1;
        inverse[j] = -1;
        size--;
    }

    private int[] labels(Molecule m) {
        int[] labels = new int[m.getAtomCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (ignoreAtomType ? 0 : m.getAtom(i).getAtno() << 12) + (ignoreIsotopes ? 0 : m.getAtom(i).getMassno());
        }
        return labels;
    }

    /**
     * The bond type of each bonded pair, plus RING when the two atoms stay connected without it.
     */
    private static int[][] bonds(Molecule m) {
        int n = m.getAtomCount();
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < n; i++) {
            index.put(m.getAtom(i), i);
        }
        int[][] bonds = new int[n][n];
        for (MolBond b : m.getBondArray()) {
            int i = index.get(b.getAtom1());
            int j = index.get(b.getAtom2());
            bonds[i][j] = bonds[j][i] = Math.max(b.getType(), 1);
        }
        int[][] adj = adjacency(bonds);
        for (int i = 0; i < n; i++) {
            for (int j : adj[i]) {
                if (i < j && connected(adj, i, j)) {
                    bonds[i][j] = bonds[j][i] |= RING;
                }
            }
        }
        return bonds;
    }

    /**
     * True when a path leads from i to j without the bond i-j.
     */
    private static boolean connected(int[][] adj, int i, int j) {
        boolean[] seen = new boolean[adj.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        seen[i] = true;
        queue.add(i);
        while (!queue.isEmpty()) {
            int a = queue.poll();
            for (int b : adj[a]) {
                if (!seen[b] && !(a == i && b == j)) {
                    seen[b] = true;
                    queue.add(b);
                }
            }
        }
        return seen[j];
    }

    private static int[][] adjacency(int[][] bonds) {
        int[][] adj = new int[bonds.length][];
        for (int i = 0; i < bonds.length; i++) {
            int[] row = new int[bonds.length];
            int count = 0;
            for (int j = 0; j < bonds.length; j++) {
                if (bonds[i][j] != 0) {
                    row[count++] = j;
                }
            }
            adj[i] = Arrays.copyOf(row, count);
        }
        return adj;
    }
}
