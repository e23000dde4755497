package beldetia.automapper;

import beldetia.struc.Molecule;

/**
 * Maximum common substructure search between a query and a target fragment for AutoMapperOld.
 */
class MCSOld {

    private static final String TODO = "Not yet written: issue 5, MCSOld";

    void setMolecules(Molecule query, Molecule target) {
        throw new UnsupportedOperationException(TODO);
    }

    void setIgnoreAtomType(boolean ignoreAtomType) {
        throw new UnsupportedOperationException(TODO);
    }

    void setIgnoreIsotopes(boolean ignoreIsotopes) {
        throw new UnsupportedOperationException(TODO);
    }

    void setIgnoreBondType(boolean ignoreBondType) {
        throw new UnsupportedOperationException(TODO);
    }

    void setDontBreakRingBonds(boolean dontBreakRingBonds) {
        throw new UnsupportedOperationException(TODO);
    }

    void setMinimumCommonSize(int minimumCommonSize) {
        throw new UnsupportedOperationException(TODO);
    }

    void setMode(int mode) {
        throw new UnsupportedOperationException(TODO);
    }

    void setStepCountLimit(long stepCountLimit) {
        throw new UnsupportedOperationException(TODO);
    }

    void excludeQueryAtom(int index) {
        throw new UnsupportedOperationException(TODO);
    }

    void excludeTargetAtom(int index) {
        throw new UnsupportedOperationException(TODO);
    }

    boolean search() {
        throw new UnsupportedOperationException(TODO);
    }

    int[] getResult() {
        throw new UnsupportedOperationException(TODO);
    }

    long getStepCount() {
        throw new UnsupportedOperationException(TODO);
    }
}
