/*
 * Stand-in for the outside structure library, written from its callers: one common substructure
 * found by MaxCommonSubstructure.
 */
package com.beldetia.search.mcs;

public class McsSearchResult {

    private final int[] atomMapping;

    McsSearchResult(int[] atomMapping) {
        this.atomMapping = atomMapping;
    }

    /**
     * @return for each query atom the matched target atom index, or -1
     */
    public int[] getAtomMapping() {
        return atomMapping;
    }
}
