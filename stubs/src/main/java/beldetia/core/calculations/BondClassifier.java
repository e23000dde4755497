/*
 * Stand-in for the outside structure library, written from its callers: tells ring atoms of a
 * molecule.
 */
package beldetia.core.calculations;

import beldetia.struc.Molecule;

public class BondClassifier {

    private static final String TODO = "Not yet written: issue 3, chemistry and topology stand-ins";

    public void classify(Molecule molecule) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean isRingAtom(int i) {
        throw new UnsupportedOperationException(TODO);
    }
}
