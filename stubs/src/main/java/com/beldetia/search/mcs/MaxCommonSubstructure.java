/*
 * Stand-in for the outside structure library, written from its callers: the maximum common
 * substructure search.
 */
package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

public class MaxCommonSubstructure {

    private static final String TODO = "Not yet written: issue 4, the maximum common substructure stand-in";

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setMolecules(Molecule query, Molecule target) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setSearchMode(SearchMode searchMode) {
        throw new UnsupportedOperationException(TODO);
    }

    public McsSearchResult nextResult() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean hasNextResult() {
        throw new UnsupportedOperationException(TODO);
    }
}
