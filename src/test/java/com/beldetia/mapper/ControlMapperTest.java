/*
 * Tests ControlMapper by calling mapReaction on fused reaction sides, as ReactionMapper.map does
 * behind its licence check. Each reaction must come back with every atom mapped, with partners of
 * the same element and with carbon-carbon bonds kept in the products. Further tests check that a
 * map given in the input is kept and that a 201-atom chain is refused.
 */
package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.beldetia.mapper.TestReactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControlMapperTest {

    /**
     * Maps the reaction as ReactionMapper.map does behind its licence check.
     */
    static boolean map(ReactionMapper mapper, RxnMolecule rxn) {
        return mapper.mapReaction(ReactionMapper.fuse(rxn.getReactants()), ReactionMapper.fuse(rxn.getAgents()),
            ReactionMapper.fuse(rxn.getProducts()));
    }

    /**
     * First product atom sharing the map number, or null when none has it.
     */
    static MolAtom partner(RxnMolecule rxn, MolAtom reactantAtom) {
        for (int p = 0; p < rxn.getProductCount(); p++) {
            for (MolAtom atom : rxn.getProduct(p).getAtomArray()) {
                if (atom.getAtomMap() == reactantAtom.getAtomMap()) {
                    return atom;
                }
            }
        }
        return null;
    }

    /**
     * Each atom has a map, each mapped pair joins one element, and the carbon skeleton of the
     * reactants lands on the products: carbon-carbon bonds stay bonded there.
     */
    static void assertSkeletonMapped(RxnMolecule rxn) {
        for (MolAtom atom : rxn.getAtomArray()) {
            assertTrue(atom.getAtomMap() > 0, "every atom has a map");
        }
        for (int r = 0; r < rxn.getReactantCount(); r++) {
            for (MolAtom atom : rxn.getReactant(r).getAtomArray()) {
                MolAtom partner = partner(rxn, atom);
                // An atom whose number appears in no product has no partner; that is allowed
                // unless it is a carbon bonded to a carbon.
                if (partner != null) {
                    assertEquals(atom.getAtno(), partner.getAtno());
                }
                for (MolAtom ligand : atom.getLigands()) {
                    if (atom.getAtno() == 6 && ligand.getAtno() == 6) {
                        assertNotNull(partner, "carbon lands in the product");
                        assertNotNull(partner.getBondTo(partner(rxn, ligand)), "carbon-carbon bond stays");
                    }
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "CC(=O)O.OCC>>CC(=O)OCC.O",
        "CC(=O)Cl.NCC>>CC(=O)NCC.Cl",
        "CC(=O)OCC.O>>CC(=O)O.OCC",
        "c1ccccc1.BrBr>>Brc1ccccc1.Br"
    })
    void mapsReaction(String smiles) {
        RxnMolecule rxn = reaction(smiles);
        assertTrue(map(new ControlMapper(), rxn));
        assertSkeletonMapped(rxn);
    }

    @Test
    void keepsInputPair() {
        // Left alone the mapper pairs the acid oxygen with the ester oxygen; the input pairs the
        // alcohol oxygen with it.
        RxnMolecule rxn = reaction("CC(=O)O.[OH:9]CC>>CC(=O)[O:9]CC.O");
        assertTrue(map(new ControlMapper(), rxn));
        // Atom 0 of [OH:9]CC is the oxygen; product atom 3 is the ester oxygen.
        MolAtom alcoholOxygen = rxn.getReactant(1).getAtom(0);
        assertEquals(rxn.getProduct(0).getAtom(3).getAtomMap(), alcoholOxygen.getAtomMap());
    }

    @Test
    void givesUpAbove200Atoms() {
        // 201 carbons on each side, just over the 200 that the test name gives; the same chain on
        // both sides shows that the false comes from size.
        String chain = "C".repeat(201);
        assertFalse(map(new ControlMapper(), reaction(chain + ">>" + chain)));
    }
}
