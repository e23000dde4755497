/*
 * Stand-in for the outside structure library, written from its callers: an atom of a graph.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MolAtom {

    int atno;
    int charge;
    int massno;
    int implicitHcount;
    int atomMap;
    double x;
    double y;
    String extraLabel;
    MoleculeGraph parent;
    final List<MolBond> bonds = new ArrayList<>();

    MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * A copy of every field but the bonds and the parent.
     */
    MolAtom copy() {
        MolAtom copy = new MolAtom(atno);
        copy.charge = charge;
        copy.massno = massno;
        copy.implicitHcount = implicitHcount;
        copy.atomMap = atomMap;
        copy.x = x;
        copy.y = y;
        copy.extraLabel = extraLabel;
        return copy;
    }

    public int getAtno() {
        return atno;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    public int getCharge() {
        return charge;
    }


    /**
     * @return the mass number, 0 for the natural isotope mix
     */
    public int getMassno() {
        return massno;
    }


    /**
     * @return the hydrogens that are not atoms of the graph
     */
    public int getImplicitHcount() {
        return implicitHcount;
    }


    /**
     * @return the hydrogen atoms bonded to this atom in the graph
     */
    public int getExplicitHcount() {
        int count = 0;
        for (MolBond bond : bonds) {
            count += bond.getOtherAtom(this).atno == 1 ? 1 : 0;
        }
        return count;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bonds.size()];
        for (int i = 0; i < ligands.length; i++) {
            ligands[i] = getLigand(i);
        }
        return ligands;
    }

    public List<MolAtom> ligands() {
        return Arrays.asList(getLigands());
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond bond : bonds) {
            if (bond.getOtherAtom(this) == other) {
                return bond;
            }
        }
        return null;
    }

    public boolean hasAromaticBond() {
        for (MolBond bond : bonds) {
            if (bond.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return false for an any-atom, which has atomic number 0
     */
    public boolean isMappable() {
        return atno != 0;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }


    public AtomLocation getLocation() {
        return new AtomLocation(x, y);
    }
}
