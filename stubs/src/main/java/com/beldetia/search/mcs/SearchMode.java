/*
 * Stand-in for the outside structure library, written from its callers: how a maximum common
 * substructure search runs.
 */
package com.beldetia.search.mcs;

public enum SearchMode {
    NORMAL
}
