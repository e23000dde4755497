/*
 * Stand-in for the outside structure library, written from its callers: the maximum common
 * substructure search.
 */
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Common substructures, possibly disconnected, as cliques of the compatibility graph of atom
 * pairs: pairs (a, b) and (c, d) are compatible when a != c, b != d and the bonds a-c and b-d both
 * exist and match, or both are missing. A branch and bound with a greedy colouring bound finds
 * them; past {@link #WORK_LIMIT} it stops and what was found stands.
 */
public class MaxCommonSubstructure {

    /** Bit-set words handled by the colourings before the search stops. */
    private static final long WORK_LIMIT = 300_000_000L;
    /** Rounds of atom invariants, each one bond further. */
    private static final int ROUNDS = 4;
    /** Greedy growths tried before the branch and bound, from the best agreeing pairs. */
    private static final int SEED_LIMIT = 20;
    /** Results kept, largest first. */
    private static final int RESULT_LIMIT = 32;

    private final McsSearchOptions options;
    private Molecule query;
    private Molecule target;
    private List<Found> results;
    private int next;

    /** Query and target atom of each pair; pairs by descending agreement, then degree. */
    private int[] pairQuery;
    private int[] pairTarget;
    /** Rounds of invariants in which the two atoms of each pair agree. */
    private int[] agreement;
    private BitSet[] adjacency;
    private int[][] queryBonds;
    private int[] clique;
    private int best;
    private int bestCount;
    private long work;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        results = null;
    }

    /**
     * There is one mode only.
     */
    public void setSearchMode(SearchMode searchMode) {
    }

    /**
     * @return the largest common substructure on the first call, then further ones, none larger
     *         than the one before; the first may match nothing
     */
    public McsSearchResult nextResult() {
        if (!hasNextResult()) {
            throw new NoSuchElementException();
        }
        return new McsSearchResult(results.get(next++).mapping.clone());
    }

    public boolean hasNextResult() {
        if (results == null) {
            search();
        }
        return next < results.size();
    }

    private void search() {
        int n = query.getAtomCount();
        int m = target.getAtomCount();
        queryBonds = bondTypes(query);
        int[][] targetBonds = bondTypes(target);
        int[] qs = new int[n * m];
        int[] ts = new int[n * m];
        int v = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                if (atomsMatch(i, j)) {
                    qs[v] = i;
                    ts[v++] = j;
                }
            }
        }
        long[][] qi = invariants(query, queryBonds);
        long[][] ti = invariants(target, targetBonds);
        Integer[] order = new Integer[v];
        int[] degree = new int[v];
        int[] agree = new int[v];
        for (int k = 0; k < v; k++) {
            order[k] = k;
            agree[k] = agreement(qi, qs[k], ti, ts[k]);
            for (int l = k + 1; l < v; l++) {
                if (compatible(qs[k], ts[k], qs[l], ts[l], targetBonds)) {
                    degree[k]++;
                    degree[l]++;
                }
            }
        }
        Arrays.sort(order, (a, b) -> agree[a] != agree[b] ? agree[b] - agree[a] : degree[b] - degree[a]);
        pairQuery = new int[v];
        pairTarget = new int[v];
        agreement = new int[v];
        adjacency = new BitSet[v];
        for (int k = 0; k < v; k++) {
            pairQuery[k] = qs[order[k]];
            pairTarget[k] = ts[order[k]];
            agreement[k] = agree[order[k]];
            adjacency[k] = new BitSet(v);
        }
        for (int k = 0; k < v; k++) {
            for (int l = k + 1; l < v; l++) {
                if (compatible(pairQuery[k], pairTarget[k], pairQuery[l], pairTarget[l], targetBonds)) {
                    adjacency[k].set(l);
                    adjacency[l].set(k);
                }
            }
        }
        results = new ArrayList<>();
        next = 0;
        clique = new int[Math.min(n, m) + 1];
        best = 0;
        bestCount = 0;
        work = 0;
        BitSet all = new BitSet(v);
        all.set(0, v);
        if (v > 0) {
            for (int seed = 0; seed < Math.min(v, SEED_LIMIT); seed++) {
                grow(seed);
            }
            expand(all, 0);
        }
        if (results.isEmpty()) {
            int[] none = new int[n];
            Arrays.fill(none, -1);
            results.add(new Found(none, 0, 0));
        }
    }

    /**
     * Grows the clique of the given size by the candidates, those of the highest colours first.
     */
    private void expand(BitSet candidates, int size) {
        int count = candidates.cardinality();
        int[] order = new int[count];
        int[] colours = new int[count];
        int min = threshold() - size;
        work += (long) count * (adjacency.length / 64 + 1);
        BitSet left = (BitSet) candidates.clone();
        int j = 0;
        for (int colour = 1; !left.isEmpty(); colour++) {
            BitSet free = (BitSet) left.clone();
            for (int u = free.nextSetBit(0); u >= 0; u = free.nextSetBit(u + 1)) {
                free.andNot(adjacency[u]);
                left.clear(u);
                if (colour >= min) {
                    order[j] = u;
                    colours[j++] = colour;
                }
            }
        }
        for (int x = j - 1; x >= 0 && work < WORK_LIMIT; x--) {
            if (size + colours[x] < threshold()) {
                return;
            }
            int u = order[x];
            clique[size] = u;
            BitSet rest = (BitSet) candidates.clone();
            rest.and(adjacency[u]);
            if (rest.isEmpty()) {
                record(size + 1);
            } else {
                expand(rest, size + 1);
            }
            candidates.clear(u);
        }
    }

    /**
     * Grows a clique greedily from the given pair, preferring pairs bonded to it and then pairs
     * whose atoms have alike surroundings, and records it.
     */
    private void grow(int seed) {
        boolean[] bonded = new boolean[queryBonds.length];
        BitSet candidates = (BitSet) adjacency[seed].clone();
        int size = 0;
        for (int u = seed; u >= 0; ) {
            clique[size++] = u;
            candidates.and(adjacency[u]);
            for (int c = 0; c < bonded.length; c++) {
                bonded[c] |= queryBonds[pairQuery[u]][c] != 0;
            }
            u = -1;
            for (int w = candidates.nextSetBit(0); w >= 0; w = candidates.nextSetBit(w + 1)) {
                if (u < 0 || rank(w, bonded) > rank(u, bonded)) {
                    u = w;
                }
            }
        }
        work += (long) size * adjacency.length;
        record(size);
    }

    private int rank(int w, boolean[] bonded) {
        return agreement[w] + (bonded[pairQuery[w]] ? ROUNDS + 1 : 0);
    }

    /**
     * @return for each pair the number of rounds, 0 to ROUNDS, in which the surroundings of its
     *         atoms agree, each round looking one bond further
     */
    private static int agreement(long[][] q, int a, long[][] t, int b) {
        int r = 0;
        while (r < ROUNDS && q[r][a] == t[r][b]) {
            r++;
        }
        return r;
    }

    /**
     * @return per round and atom a number from element, charge, hydrogens and bonds that reaches
     *         one bond further each round
     */
    private static long[][] invariants(Molecule molecule, int[][] bonds) {
        int n = bonds.length;
        long[][] inv = new long[ROUNDS][n];
        for (int a = 0; a < n; a++) {
            MolAtom atom = molecule.getAtom(a);
            inv[0][a] = ((atom.getAtno() * 31L + atom.getCharge()) * 31 + atom.getImplicitHcount()) * 31
                + atom.getBondCount();
        }
        for (int r = 1; r < ROUNDS; r++) {
            for (int a = 0; a < n; a++) {
                long sum = 0;
                for (int b = 0; b < n; b++) {
                    sum += bonds[a][b] == 0 ? 0 : mix(inv[r - 1][b] * 7 + bonds[a][b]);
                }
                inv[r][a] = mix(inv[r - 1][a] * 31 + sum);
            }
        }
        return inv;
    }

    private static long mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        return x ^ x >>> 33;
    }

    /**
     * Cliques of the best size are sought until enough are kept, then only larger ones.
     */
    private int threshold() {
        return bestCount < RESULT_LIMIT ? best : best + 1;
    }

    /**
     * Keeps the clique's match unless it is kept already or the clique can grow; more atoms
     * first, then more agreement.
     */
    private void record(int size) {
        BitSet common = (BitSet) adjacency[clique[0]].clone();
        for (int c = 1; c < size && !common.isEmpty(); c++) {
            common.and(adjacency[clique[c]]);
        }
        work += (long) size * (adjacency.length / 64 + 1);
        if (!common.isEmpty()) {
            return;
        }
        int[] mapping = new int[query.getAtomCount()];
        Arrays.fill(mapping, -1);
        int agree = 0;
        for (int c = 0; c < size; c++) {
            mapping[pairQuery[clique[c]]] = pairTarget[clique[c]];
            agree += agreement[clique[c]];
        }
        if (size > best) {
            best = size;
            bestCount = 0;
        }
        if (options.minFragmentSize > 1) {
            dropSmallPieces(mapping);
        }
        Found found = new Found(mapping, (int) Arrays.stream(mapping).filter(j -> j >= 0).count(), agree);
        int at = 0;
        for (Found other : results) {
            if (Arrays.equals(other.mapping, mapping)) {
                return;
            }
            at += other.matched > found.matched || other.matched == found.matched && other.agree >= agree ? 1 : 0;
        }
        if (at < RESULT_LIMIT) {
            results.add(at, found);
            bestCount += size == best ? 1 : 0;
        }
        if (results.size() > RESULT_LIMIT) {
            results.remove(RESULT_LIMIT);
        }
    }

    private record Found(int[] mapping, int matched, int agree) {
    }

    /**
     * Unmatches the connected pieces of the match that have fewer atoms than the minimum.
     */
    private void dropSmallPieces(int[] mapping) {
        int n = mapping.length;
        int[] piece = new int[n];
        int[] stack = new int[n];
        int pieces = 0;
        for (int s = 0; s < n; s++) {
            if (mapping[s] < 0 || piece[s] != 0) {
                continue;
            }
            piece[s] = ++pieces;
            int top = 0;
            int found = 0;
            stack[top++] = s;
            while (top > 0) {
                int a = stack[--top];
                found++;
                for (int b = 0; b < n; b++) {
                    if (queryBonds[a][b] != 0 && mapping[b] >= 0 && piece[b] == 0) {
                        piece[b] = pieces;
                        stack[top++] = b;
                    }
                }
            }
            if (found < options.minFragmentSize) {
                for (int a = 0; a < n; a++) {
                    mapping[a] = piece[a] == pieces ? -1 : mapping[a];
                }
            }
        }
    }

    private boolean atomsMatch(int i, int j) {
        MolAtom a = query.getAtom(i);
        MolAtom b = target.getAtom(j);
        return (!options.atomTypeMatching || a.getAtno() == b.getAtno())
            && (!options.chargeMatching || a.getCharge() == b.getCharge())
            && (!options.atomMapMatching || a.getAtomMap() == b.getAtomMap());
    }

    private boolean compatible(int a, int b, int c, int d, int[][] targetBonds) {
        if (a == c || b == d) {
            return false;
        }
        int x = queryBonds[a][c];
        int y = targetBonds[b][d];
        if (x == 0 || y == 0) {
            return x == y;
        }
        return !options.bondTypeMatching || x == y || !options.orderSensitive
            && (x == MolBond.AROMATIC && y < 3 || y == MolBond.AROMATIC && x < 3);
    }

    /**
     * @return the type of the bond between each two atoms, 0 where there is none
     */
    private static int[][] bondTypes(Molecule molecule) {
        int n = molecule.getAtomCount();
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < n; i++) {
            index.put(molecule.getAtom(i), i);
        }
        int[][] types = new int[n][n];
        for (int k = 0; k < molecule.getBondCount(); k++) {
            MolBond bond = molecule.getBond(k);
            Integer i = index.get(bond.getAtom1());
            Integer j = index.get(bond.getAtom2());
            if (i != null && j != null) {
                types[i][j] = bond.getType();
                types[j][i] = bond.getType();
            }
        }
        return types;
    }
}
