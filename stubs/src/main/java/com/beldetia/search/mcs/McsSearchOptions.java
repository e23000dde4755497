/*
 * Stand-in for the outside structure library, written from its callers: the options of a maximum
 * common substructure search.
 */
package com.beldetia.search.mcs;

public class McsSearchOptions {

    final boolean atomTypeMatching;
    final boolean bondTypeMatching;
    final boolean chargeMatching;
    final int minFragmentSize;
    final boolean orderSensitive;
    final boolean atomMapMatching;

    private McsSearchOptions(Builder b) {
        atomTypeMatching = b.atomTypeMatching;
        bondTypeMatching = b.bondTypeMatching;
        chargeMatching = b.chargeMatching;
        minFragmentSize = b.minFragmentSize;
        orderSensitive = b.orderSensitive;
        atomMapMatching = b.atomMapMatching;
    }

    public static class Builder {

        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        private boolean chargeMatching = true;
        private int minFragmentSize = 1;
        private boolean orderSensitive = true;
        private boolean atomMapMatching;

        /**
         * @param value true: matched atoms have the same element
         */
        public Builder atomTypeMatching(boolean value) {
            atomTypeMatching = value;
            return this;
        }

        /**
         * @param value true: matched bonds have the same type
         */
        public Builder bondTypeMatching(boolean value) {
            bondTypeMatching = value;
            return this;
        }

        /**
         * @param value true: matched atoms have the same charge
         */
        public Builder chargeMatching(boolean value) {
            chargeMatching = value;
            return this;
        }

        /**
         * @param value every connected piece of a result has at least this many atoms; smaller
         *              pieces are dropped
         */
        public Builder minFragmentSize(int value) {
            minFragmentSize = value;
            return this;
        }

        /**
         * @param value false: an aromatic bond also matches a single or a double bond
         */
        public Builder orderSensitive(boolean value) {
            orderSensitive = value;
            return this;
        }

        /**
         * @param value true: atoms match only atoms of the same map number, unmapped with unmapped
         */
        public Builder atomMapMatching(boolean value) {
            atomMapMatching = value;
            return this;
        }

        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
