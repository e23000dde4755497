/*
 * Tests MCSBasedAutoMapper and its mapper modules on reaction SMILES. The map helper fuses each
 * side of the reaction into one molecule and calls mapReaction directly, so these tests run
 * without the licence check that ReactionMapper.map applies. mapAndCollect returns one
 * MapperPhaseResults per phase, in the order INPUT, OUTPUT, SIMPLIFIER, MCES, HEURISTIC,
 * CONVERTER, and the tests read slots 3 and 5 by index. Other tests drive the MCS module and the
 * heuristic module directly on a ReactionMapping. Their checks cover kept carbon skeletons, kept
 * input pairs and refused duplicate maps.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.beldetia.mapper.TestReactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MCSBasedAutoMapperTest {

    /**
     * Acetyl chloride and ethylamine give N-ethylacetamide and HCl: 7 heavy atoms a side, 14 in
     * all, which is the atom count the phase results report.
     */
    static final String AMIDE = "CC(=O)Cl.NCC>>CC(=O)NCC.Cl";

    /**
     * Maps the reaction in place as ReactionMapper.map maps its clone behind the licence check.
     */
    static boolean map(MCSBasedAutoMapper mapper, RxnMolecule rxn) {
        // Agents are fused too, so a reaction without agents passes an empty molecule.
        return mapper.mapReaction(fuse(rxn.getReactants()), fuse(rxn.getAgents()), fuse(rxn.getProducts()));
    }

    static Molecule fuse(Molecule[] parts) {
        // An empty parts array leaves the new molecule empty, because no fuse call happens.
        Molecule fused = new Molecule();
        Arrays.stream(parts).forEach(fused::fuse);
        return fused;
    }

    /**
     * Returns the first product atom with the same map number, or null. For an atom at map 0 it
     * would return any unmapped product atom, so assertSkeletonMapped checks that every map is
     * positive first.
     */
    static MolAtom partner(RxnMolecule rxn, MolAtom atom) {
        return Arrays.stream(rxn.getProducts()).flatMap(p -> Arrays.stream(p.getAtomArray()))
            .filter(a -> a.getAtomMap() == atom.getAtomMap()).findFirst().orElse(null);
    }

    /**
     * Every atom is mapped, pairs join one element and each carbon-carbon bond of the reactants
     * joins the partners in the products.
     */
    static void assertSkeletonMapped(RxnMolecule rxn) {
        for (MolAtom atom : rxn.getAtomArray()) {
            // rxn.getAtomArray covers the agents as well as both sides, so agent atoms must also
            // be mapped.
            assertTrue(atom.getAtomMap() > 0);
        }
        for (Molecule reactant : rxn.getReactants()) {
            for (MolAtom atom : reactant.getAtomArray()) {
                MolAtom partner = partner(rxn, atom);
                assertEquals(atom.getAtno(), partner.getAtno());
                for (MolAtom ligand : atom.getLigands()) {
                    if (atom.getAtno() == 6 && ligand.getAtno() == 6) {
                        assertNotNull(partner.getBondTo(partner(rxn, ligand)), "carbon-carbon bond stays");
                    }
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"CC(=O)O.OCC>>CC(=O)OCC.O", AMIDE, "CC(=O)OCC.O>>CC(=O)O.OCC",
        "Cc1ccc(Cl)cc1.N>>Cc1ccc(N)cc1.Cl"})
    void mapsCarbonSkeletonsOntoProducts(String smiles) {
        RxnMolecule rxn = reaction(smiles);
        assertTrue(map(new MCSBasedAutoMapper(), rxn));
        assertSkeletonMapped(rxn);
    }

    @Test
    void keepsInputPair() {
        // Without the input pair the alcohol oxygen goes to the water.
        RxnMolecule rxn = reaction("CC(=O)O.[OH:5]CC>>CC(=O)[O:5]CC.O");
        assertTrue(map(new MCSBasedAutoMapper(), rxn));
        // In [OH:5]CC atom 0 is the oxygen; in the ester product atom 3 is the ester oxygen (C, C,
        // =O, O). The test compares numbers and does not require them to stay 5.
        assertTrue(rxn.getReactant(1).getAtom(0).getAtomMap() > 0);
        assertEquals(rxn.getReactant(1).getAtom(0).getAtomMap(), rxn.getProduct(0).getAtom(3).getAtomMap());
    }

    @Test
    void refusesMapRepeatedOnOneSide() {
        // Map number 1 appears on two reactant atoms, so it cannot name one pair and mapReaction
        // returns false.
        assertFalse(map(new MCSBasedAutoMapper(), reaction("[CH3:1][C:1](=O)O.OCC>>CC(=O)OCC.O")));
    }

    /**
     * The first match of the amide leaves the carbonyl carbon unmapped; a later one that leaves
     * nitrogen and chlorine to the heuristic scores higher.
     */
    @Test
    void iteratingAppliesBestScoringMatch() throws AutoMapperException {
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        // Slot 3 holds the MCES phase; the score is taken from that phase's reaction, before the
        // heuristic runs.
        double first = score(mapper.mapAndCollect(reaction(AMIDE), true)[3].reaction);
        mapper.setIterateAllMatches(true);
        MapperPhaseResults[] r = mapper.mapAndCollect(reaction(AMIDE), true);
        assertTrue(score(r[3].reaction) > first, score(r[3].reaction) + " > " + first);
        // Slot 5 is the CONVERTER phase, the final mapped reaction.
        assertSkeletonMapped(r[5].reaction);
        // A search with a single match applies that match too.
        assertEquals(4, mapper.mapAndCollect(reaction("CO>>CO"), true)[3].mappedAtomCount);
    }

    static double score(RxnMolecule rxn) {
        // Each score is clamped at 0 before multiplying, so two negative scores cannot give a
        // positive product.
        return Math.max(0, new ChainedScore().score(rxn)) * Math.max(0, new MappingScoreGeneratorZsM().score(rxn));
    }

    @Test
    void collectsPhaseResults() throws AutoMapperException {
        MapperPhaseResults[] r = new MCSBasedAutoMapper().mapAndCollect(reaction(AMIDE), true);
        // Each entry gives the phase, atom count, mapped atom count, the four counts run together,
        // and the reactant/product side sizes, or "-" when there is no reactant side. MCES maps 12
        // of the 14 atoms, so one pair is left for the heuristic, which maps all 14.
        String expected = "INPUT 14 0 0000 -, OUTPUT 14 14 1100 0/0, SIMPLIFIER 14 0 0000 7/7, "
            + "MCES 14 12 0000 6/6, HEURISTIC 14 14 1100 0/0, CONVERTER 14 14 1100 0/0";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            MapperPhaseResults p = r[i];
            s.append(i > 0 ? ", " : "").append(p.phaseType).append(' ').append(p.atomCount).append(' ')
                .append(p.mappedAtomCount).append(' ').append("" + p.count1 + p.count2 + p.count3 + p.count4)
                .append(p.reactantSide == null ? " -" : " " + p.reactantSide.getAtomCount() + "/" + p.productSide.getAtomCount());
        }
        assertEquals(expected, s.toString());
        // The array has a slot past the six phases, and it stays null.
        assertEquals(null, r[6]);
        assertSkeletonMapped(r[1].reaction);
    }

    @Test
    void heuristicModuleMapsWhatMcsLeft() throws ReactionMappingException {
        RxnMolecule rxn = reaction(AMIDE);
        ReactionMapping rm = new ReactionMapping(rxn, false);
        new MaxCliqueMCSBasedMapperModule(false, true).map(rm);
        assertEquals(12, rm.getMappedAtomCount());
        Map<MolAtom, MolAtom> pairs = new HashMap<>();
        for (MolAtom atom : rxn.getAtomArray()) {
            // indexOf gives -1 for an atom not in that molecule, so the sum exceeds -2 only for
            // atoms of one of the two reactants; these are the pairs MCS made.
            if (atom.getAtomMap() > 0 && rxn.getReactant(0).indexOf(atom) + rxn.getReactant(1).indexOf(atom) > -2) {
                pairs.put(atom, partner(rxn, atom));
            }
        }
        new HeuristicMapperModule().map(rm);
        assertEquals(0, rm.getUnmappedAtomCount());
        // The heuristic only adds maps; every pair that MCS made must be unchanged afterwards.
        pairs.forEach((atom, partner) -> assertEquals(partner, partner(rxn, atom)));
        assertSkeletonMapped(rxn);
    }

    @Test
    void simpleHeuristicPairsOnlyLoneElements() throws ReactionMappingException {
        RxnMolecule rxn = reaction(AMIDE);
        ReactionMapping rm = new ReactionMapping(rxn, false);
        new HeuristicMapperModule().mapSimple(rm);
        for (MolAtom atom : rxn.getReactants()[0].getAtomArray()) {
            MolAtom partner = atom.getAtomMap() == 0 ? null : partner(rxn, atom);
            // In acetyl chloride O and Cl are the only atoms of their element on the reactant
            // side, and N is unique too, so these get partners while the two carbons (four per
            // side) stay unmapped.
            assertEquals(atom.getAtno() != 6, partner != null);
            assertTrue(partner == null || partner.getAtno() == atom.getAtno());
        }
        // Three pairs (O, Cl, N), each counted on both sides, make 6 mapped atoms.
        assertEquals(6, rm.getMappedAtomCount());
    }
}
