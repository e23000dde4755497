package com.beldetia.mapper.utils;

import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper.MappingStyle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Arrays;
import java.util.stream.Collectors;

import static com.beldetia.mapper.TestReactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MappingStyleUtilTest {

    static String maps(RxnMolecule rxn) {
        return Arrays.stream(MappingStyleUtil.getMapping(rxn)).mapToObj(String::valueOf).collect(Collectors.joining(" "));
    }

    /**
     * Esterification: C2-O4 breaks, C2-O6 forms; the sodium ion has no partner. Atoms in order:
     * acid, methanol, sodium, ester, water.
     */
    @ParameterizedTest
    @CsvSource({
        "COMPLETE, 1 2 3 4 5 6 7 1 2 3 6 5 4",
        "CHANGING, 0 2 0 4 0 6 7 0 2 0 6 0 4",
        "MATCHING, 1 2 3 4 5 6 0 1 2 3 6 5 4"})
    void styleKeepsTheMapsOfItsAtoms(MappingStyle style, String expected) {
        RxnMolecule rxn = reaction("[CH3:1][C:2](=[O:3])[OH:4].[CH3:5][OH:6].[Na+:7]>>[CH3:1][C:2](=[O:3])[O:6][CH3:5].[OH2:4]");
        MappingStyleUtil.appendStyle(rxn, false, style, null);
        assertEquals(expected, maps(rxn));
        assertEquals(0, rxn.getReactant(0).getBond(2).getFlags() & 61440);
    }

    @Test
    void marksTheCentreAndRenumbersByTheTemplate() {
        // The user mapped only the methyl carbon as 1; the mapper numbered from 5.
        int[] template = MappingStyleUtil.getMapping(reaction("[CH3:1]C(=O)O.CO>>[CH3:1]C(=O)OC.O"));
        RxnMolecule rxn = reaction("[CH3:5][C:6](=[O:7])[OH:8].[CH3:9][OH:10]>>[CH3:5][C:6](=[O:7])[O:10][CH3:9].[OH2:8]");
        MappingStyleUtil.appendStyle(rxn, true, MappingStyle.COMPLETE, template);
        assertEquals("1 2 3 4 5 6 1 2 3 6 5 4", maps(rxn));
        assertEquals(8192, rxn.getReactant(0).getBond(2).getFlags() & 61440);
        assertEquals(8192, rxn.getProduct(0).getBond(2).getFlags() & 61440);
    }
}
