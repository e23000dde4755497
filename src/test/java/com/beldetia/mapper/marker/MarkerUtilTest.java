package com.beldetia.mapper.marker;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.beldetia.mapper.TestReactions.reaction;
import static com.beldetia.mapper.TestReactions.read;
import static com.beldetia.mapper.marker.MarkerUtil.COMPLETE_BOND_COMPARATOR;
import static com.beldetia.mapper.marker.MarkerUtil.TYPE_BASED_BOND_COMPARATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarkerUtilTest {

    /** The bonds as "lowMap-highMap", with ":flag" when a flag under 61440 is set. */
    static String bonds(Collection<MolBond> bonds) {
        TreeSet<String> out = new TreeSet<>();
        for (MolBond b : bonds) {
            int m1 = b.getAtom1().getAtomMap(), m2 = b.getAtom2().getAtomMap(), flag = b.getFlags() & 61440;
            out.add(Math.min(m1, m2) + "-" + Math.max(m1, m2) + (flag == 0 ? "" : ":" + flag));
        }
        return String.join(" ", out);
    }

    /** The marked bonds of one side of the reaction. */
    static String marked(Molecule[] side) {
        List<MolBond> marked = new ArrayList<>();
        for (Molecule m : side) {
            for (MolBond b : m.getBondArray()) {
                if ((b.getFlags() & 61440) != 0) {
                    marked.add(b);
                }
            }
        }
        return bonds(marked);
    }

    @Test
    void markFlagsFormedBrokenAndChangedBondsOnBothSides() {
        // SN2': hydroxide adds at C1, the double bond moves to C2=C3, bromide leaves C3.
        RxnMolecule rxn = reaction("[CH2:1]=[CH:2][CH2:3][Br:4].[OH-:5]>>[OH:5][CH2:1][CH:2]=[CH2:3].[Br-:4]");
        new MCSBasedAutoMapper().mark(rxn);
        assertEquals("1-2:12288 2-3:12288 3-4:8192", marked(rxn.getReactants()));
        assertEquals("1-2:12288 1-5:8192 2-3:12288", marked(rxn.getProducts()));
    }

    @Test
    void hydrogenBondsAreMarkedWhenTheHeavyAtomsHydrogenCountChanges() {
        // Unmapped explicit hydrogens: O6 loses its hydrogen, O4 gains one as water.
        RxnMolecule rxn = reaction(
            "[CH3:1][C:2](=[O:3])[O:4][H].[CH3:5][O:6][H]>>[CH3:1][C:2](=[O:3])[O:6][CH3:5].[H][O:4][H]");
        assertThrows(IllegalArgumentException.class, () -> new MCSBasedAutoMapper().mark(rxn));
        assertEquals("", marked(rxn.getReactants()) + marked(rxn.getProducts()));

        MarkerUtil.markReactionCenter(rxn);
        assertEquals("0-6:8192 2-4:8192", marked(rxn.getReactants()));
        assertEquals("0-4:8192 2-6:8192", marked(rxn.getProducts()));

        // C1 loses two unmapped hydrogens; its mapped hydrogen H3 stays, and so does its bond.
        RxnMolecule oxidation = reaction("[H:3][C:1]([H])([H])[OH:2]>>[H:3][C:1]=[O:2]");
        MarkerUtil.markReactionCenter(oxidation);
        assertEquals("0-1:8192 1-2:12288", marked(oxidation.getReactants()));
    }

    @Test
    void collectModifiedBondsComparesAromaticRingsUnlessSkipped() {
        // Hydroxide replaces bromide on benzene written with the other Kekule structure.
        RxnMolecule rxn = reaction("[Br:7][C:1]1=[CH:2][CH:3]=[CH:4][CH:5]=[CH:6]1.[OH-:8]"
            + ">>[OH:8][C:1]1[CH:2]=[CH:3][CH:4]=[CH:5][CH:6]=1.[Br-:7]");
        List<MolBond> added = new ArrayList<>();
        List<MolBond> removed = new ArrayList<>();
        Map<MolBond, MolBond> changed = new HashMap<>();
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(rxn), rxn, added, removed, changed);
        assertEquals("1-8", bonds(added));
        assertEquals("1-7", bonds(removed));
        assertEquals(0, changed.size());
        // The bonds are the caller's own, and the caller's ring is not aromatized.
        assertSame(rxn.getProduct(0), added.get(0).getParent());
        for (MolBond b : rxn.getReactant(0).getBondArray()) {
            assertNotEquals(MolBond.AROMATIC, b.getType());
        }

        added.clear();
        removed.clear();
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(rxn), rxn, added, removed, changed, true);
        assertEquals("1-8", bonds(added));
        assertEquals("1-7", bonds(removed));
        assertEquals("1-2 1-6 2-3 3-4 4-5 5-6", bonds(changed.keySet()));
        changed.forEach((reactantBond, productBond) -> {
            assertSame(rxn.getReactant(0), reactantBond.getParent());
            assertEquals(bonds(List.of(reactantBond)), bonds(List.of(productBond)));
            assertNotEquals(reactantBond.getType(), productBond.getType());
        });
    }

    @Test
    void typeComparatorComparesTypesCompleteComparatorAlsoFlags() {
        Molecule m = read("CC=CC");
        MolBond single = m.getBond(0);
        MolBond dbl = m.getBond(1);
        MolBond other = m.getBond(2);
        assertTrue(TYPE_BASED_BOND_COMPARATOR.compare(single, dbl) < 0);
        assertTrue(TYPE_BASED_BOND_COMPARATOR.compare(dbl, single) > 0);
        assertNotEquals(0, COMPLETE_BOND_COMPARATOR.compare(single, dbl));
        assertEquals(0, COMPLETE_BOND_COMPARATOR.compare(single, other));

        other.setFlags(8192, 61440);
        assertEquals(0, TYPE_BASED_BOND_COMPARATOR.compare(single, other));
        assertNotEquals(0, COMPLETE_BOND_COMPARATOR.compare(single, other));
    }
}
