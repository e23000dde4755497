/*
 * Stand-in for the outside structure library, written from its callers: tells the ring atoms of
 * a molecule, found by the Chemistry Development Kit.
 */
package beldetia.core.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.ringsearch.RingSearch;

public class BondClassifier {

    private RingSearch ringSearch;

    public void classify(Molecule molecule) {
        ringSearch = new RingSearch(CdkBridge.toCdk(molecule));
    }

    /**
     * @return true when atom i of the molecule classified last lies in a ring
     */
    public boolean isRingAtom(int i) {
        return ringSearch.cyclic(i);
    }
}
