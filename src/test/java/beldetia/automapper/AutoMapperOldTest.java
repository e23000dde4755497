/*
 * Tests AutoMapperOld on reactions read from reaction SMILES. Each test builds a new mapper, sets
 * a mapping style or a step limit, runs map and then checks the atom map numbers written onto the
 * reaction. Reactant and product atoms are paired by their shared number. The checks cover
 * elements and broken bonds, atoms that the changing style leaves at 0, the step-limit status with
 * its diagnostic step count, and the style guessed from maps already present.
 */
package beldetia.automapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import com.beldetia.mapper.TestReactions;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AutoMapperOldTest {

    /**
     * Acetic acid and ethanol give ethyl acetate and water; it is unmapped, so every number comes
     * from the mapper.
     */
    private static final String ESTER = "CC(=O)O.OCC>>CC(=O)OCC.O";

    /**
     * Maps completely and checks that numbers pair atoms of one element and that the reactants
     * lose exactly one bond, none between two carbons.
     */
    private static void assertMappedWithOneBondBroken(String smiles) throws Exception {
        RxnMolecule r = TestReactions.reaction(smiles);
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.setMappingStyle(AutoMapperOld.COMPLETE);
        assertEquals(AutoMapperOld.STOP_FOUND, mapper.map(r));
        // Product atoms keyed by map number, so each reactant atom finds its partner through its
        // own number; a number absent from the products yields null, and the next lookup then
        // throws, failing the test.
        Map<Integer, MolAtom> product = new HashMap<>();
        for (Molecule p : r.getProducts()) {
            p.getAtomReferenceList().forEach(a -> product.put(a.getAtomMap(), a));
        }
        int broken = 0;
        for (Molecule m : r.getReactants()) {
            for (MolAtom a : m.getAtomArray()) {
                // With COMPLETE style a reactant atom left at 0 counts as unmapped.
                assertNotEquals(0, a.getAtomMap());
                assertEquals(a.getAtno(), product.get(a.getAtomMap()).getAtno());
            }
            for (MolBond b : m.getBondArray()) {
                // A reactant bond is kept when the product partners of its two atoms are bonded;
                // getBondTo gives null otherwise.
                boolean kept = product.get(b.getAtom1().getAtomMap()).getBondTo(product.get(b.getAtom2().getAtomMap())) != null;
                // A broken carbon-carbon bond fails at once, whatever the final count.
                assertFalse(!kept && b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6);
                broken += kept ? 0 : 1;
            }
        }
        // In ESTER either C-O bond may be the one broken, depending on which oxygen ends in water;
        // the test counts breaks and does not say which.
        assertEquals(1, broken);
    }

    @Test
    void mapsEsterFormation() throws Exception {
        assertMappedWithOneBondBroken(ESTER);
    }

    @Test
    void mapsRingReactionThroughCommonSubstructure() throws Exception {
        // Acyl chloride plus cyclohexylamine: the single break is expected at C-Cl, since no C-C
        // bond may break.
        assertMappedWithOneBondBroken("CCC(=O)Cl.NC1CCCCC1>>CCC(=O)NC1CCCCC1.Cl");
        // The ring reactant comes second, so the reactants are reordered.
        assertMappedWithOneBondBroken("N.C1CCC(CC1)C(=O)OC>>C1CCC(CC1)C(=O)N.CO");
    }

    /**
     * More reactant than product oxygens: each product atom still gets a reactant partner, also
     * when the surplus sits at the end of a fragment that the common-substructure pass mapped.
     */
    @ParameterizedTest
    @ValueSource(strings = {"CO.CO>>COC", "CCCCCC(OC)C(OC)C>>CCCCCC=CC.CO"})
    void productAtomsGetPartnersDespiteSurplusReactantAtoms(String smiles) throws Exception {
        RxnMolecule r = TestReactions.reaction(smiles);
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.setMappingStyle(AutoMapperOld.COMPLETE);
        assertEquals(AutoMapperOld.STOP_FOUND, mapper.map(r));
        // Reactant atoms left at map 0 all share key 0 and the last one wins, so a product atom at
        // 0 would still find an entry; only the element check below would catch it.
        Map<Integer, MolAtom> reactant = new HashMap<>();
        for (Molecule m : r.getReactants()) {
            m.getAtomReferenceList().forEach(a -> reactant.put(a.getAtomMap(), a));
        }
        for (Molecule p : r.getProducts()) {
            for (MolAtom a : p.getAtomArray()) {
                // In CO.CO>>COC the reactants have two oxygens and the product one, so one
                // reactant oxygen has no partner, while each product atom must still have one.
                assertNotNull(reactant.get(a.getAtomMap()), smiles);
                assertEquals(a.getAtno(), reactant.get(a.getAtomMap()).getAtno());
            }
        }
    }

    @Test
    void changingStyleLeavesUnchangedAtomsUnmapped() throws Exception {
        RxnMolecule r = TestReactions.reaction(ESTER);
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.setMappingStyle(AutoMapperOld.CHANGING);
        mapper.map(r);
        // Atom indexes follow SMILES order: in CC(=O)O atom 0 is the methyl carbon and atom 2 the
        // carbonyl oxygen; in OCC atom 2 is the terminal methyl. None of these changes bonds, so
        // each stays at 0.
        assertEquals(0, r.getReactant(0).getAtom(0).getAtomMap());
        assertEquals(0, r.getReactant(0).getAtom(2).getAtomMap());
        assertEquals(0, r.getReactant(1).getAtom(2).getAtomMap());
        // The alcohol oxygen gains a bond to the carbonyl carbon, so it is a changing atom.
        assertNotEquals(0, r.getReactant(1).getAtom(0).getAtomMap());
        // A single bond turned double between the same neighbours is a change too.
        RxnMolecule oxidation = TestReactions.reaction("CCO>>CC=O");
        mapper.map(oxidation);
        // Atom 0 is the methyl carbon, whose bonds are unchanged; atoms 1 and 2 keep the same
        // neighbours but their bond goes from single to double.
        assertEquals(0, oxidation.getReactant(0).getAtom(0).getAtomMap());
        assertNotEquals(0, oxidation.getReactant(0).getAtom(1).getAtomMap());
        assertNotEquals(0, oxidation.getReactant(0).getAtom(2).getAtomMap());
    }

    @Test
    void stepLimitStopsTheCommonSubstructurePass() throws Exception {
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.setStepCountLimit(5001);
        RxnMolecule r = TestReactions.reaction("CCCCCCCCCCCCCCC(=O)CCCCCCCCCCCCCC.OO>>CCCCCCCCCCCCCCC(=O)OCCCCCCCCCCCCCC.O");
        assertEquals(AutoMapperOld.STOP_STEPLIMIT, mapper.map(r));
        // The greedy prefix keeps the digits after the last "step count = " on the line; if the
        // text lacks that phrase, replaceAll returns it unchanged and parseLong throws.
        String steps = mapper.getDiagnosticMessage(2).replaceAll(".*step count = (\\d+).*", "$1");
        // The count may end one past the limit: a counter that increments before it compares, as
        // MCSOld.overLimit does, stops at 5002 for a limit of 5001.
        assertTrue(Long.parseLong(steps) <= 5002, steps);
    }

    @Test
    void guessesUnmappedAndMappedReactions() throws Exception {
        RxnMolecule r = TestReactions.reaction(ESTER);
        // A new mapper for each guess, so the result depends only on the maps already on the
        // reaction.
        assertEquals(AutoMapperOld.UNMAPPED, new AutoMapperOld().guessMappingStyle(r));
        AutoMapperOld mapper = new AutoMapperOld();
        mapper.setMappingStyle(AutoMapperOld.COMPLETE);
        mapper.map(r);
        assertEquals(AutoMapperOld.BELDETIA, new AutoMapperOld().guessMappingStyle(r));
        // Partly mapped, with no atom left single after complete mapping.
        RxnMolecule partly = TestReactions.reaction("[CH3:1]C(=O)O.OCC>>[CH3:1]C(=O)OCC.O");
        // Only the methyl carbon carries a number, on both sides, so the reaction counts as
        // neither unmapped nor fully mapped.
        assertEquals(AutoMapperOld.EITHER, new AutoMapperOld().guessMappingStyle(partly));
    }
}
