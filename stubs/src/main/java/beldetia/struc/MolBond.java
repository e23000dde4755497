/*
 * Stand-in for the outside structure library, written from its callers: a bond between two atoms.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MolBond {

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int AROMATIC = 4;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int flags;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    MoleculeGraph parent;

    /**
     * Joins the two atoms: the bond is added to the bond list of each.
     */
    MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = type;
        atom1.bonds.add(this);
        atom2.bonds.add(this);
    }

    /**
     * A copy with flags and properties that joins the two given atoms.
     */
    MolBond copy(MolAtom atom1, MolAtom atom2) {
        MolBond copy = new MolBond(atom1, atom2, 0);
        copy.flags = flags;
        copy.properties.putAll(properties);
        return copy;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces the bits of the flags under mask by those of value.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /**
     * @return 1 single, 2 double, 3 triple or 4 aromatic
     */
    public int getType() {
        return flags & 0xF;
    }


    public int propertyCount() {
        return properties.size();
    }

    public Set<String> propertyKeySet() {
        return properties.keySet();
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

}
