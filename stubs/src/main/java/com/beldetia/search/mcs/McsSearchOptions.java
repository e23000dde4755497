/*
 * Stand-in for the outside structure library, written from its callers: the options of a maximum
 * common substructure search.
 */
package com.beldetia.search.mcs;

public class McsSearchOptions {

    private static final String TODO = "Not yet written: issue 4, the maximum common substructure stand-in";

    public static class Builder {

        public Builder atomTypeMatching(boolean value) {
            throw new UnsupportedOperationException(TODO);
        }

        public Builder bondTypeMatching(boolean value) {
            throw new UnsupportedOperationException(TODO);
        }

        public Builder chargeMatching(boolean value) {
            throw new UnsupportedOperationException(TODO);
        }

        public Builder minFragmentSize(int value) {
            throw new UnsupportedOperationException(TODO);
        }

        public Builder orderSensitive(boolean value) {
            throw new UnsupportedOperationException(TODO);
        }

        public Builder atomMapMatching(boolean value) {
            throw new UnsupportedOperationException(TODO);
        }

        public McsSearchOptions build() {
            throw new UnsupportedOperationException(TODO);
        }
    }
}
