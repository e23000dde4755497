package com.beldetia.mapper.score;

import beldetia.formats.MolImporter;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.stream.Stream;

import static com.beldetia.mapper.TestReactions.reaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScoresTest {

    /** Esterification with the water oxygen from the acid. */
    static final String RIGHT = "[CH3:1][C:2](=[O:3])[OH:4].[CH3:5][OH:6]>>[CH3:1][C:2](=[O:3])[O:6][CH3:5].[OH2:4]";
    /** The same with the two methyl groups swapped. */
    static final String WRONG = "[CH3:1][C:2](=[O:3])[OH:4].[CH3:5][OH:6]>>[CH3:5][C:2](=[O:3])[O:6][CH3:1].[OH2:4]";

    static Stream<Score<RxnMolecule>> scores() {
        return Stream.of(new ChainedScore(), new DistanceScore(), new CCBondScore(), new MappingScoreGeneratorZsM(),
            new AddedBondPercentageScore());
    }

    @ParameterizedTest
    @MethodSource("scores")
    void rightMappingScoresAboveTheWrongOne(Score<RxnMolecule> score) {
        assertTrue(score.score(reaction(RIGHT)) > score.score(reaction(WRONG)));
    }

    @Test
    void zeroAndNeutralCases() {
        // A map joining carbon to oxygen: the structure score is 0 and stops the chain at 0.
        RxnMolecule swapped = reaction("[CH3:1][OH:2]>>[CH3:2][OH:1]");
        assertEquals(0, new StructureScore().score(swapped));
        assertEquals(0, new ChainedScore().score(swapped));
        assertEquals(1, new StructureScore().score(reaction(WRONG)));
        // No mapped pair is bonded on both sides.
        assertEquals(0, new DistanceScore().score(reaction("[CH3:1][OH:2]>>[CH4:1].[OH2:2]")));
        // No maps at all.
        assertEquals(0, new MappingScoreGeneratorZsM().score(reaction("CO>>CO")));
        // A bond with an unmapped end counts neither as kept nor as added.
        assertEquals(1, new AddedBondPercentageScore().score(reaction("[CH3:1][C:2](=[O:3])[OH:4]>>[CH3:1][C:2](=O)[OH:4]")));
        // Lonely maps lower the score only when the same element is lonely on both sides.
        assertEquals(1, new LonelyMappingScore().score(reaction("[CH3:1][OH:2]>>[CH3:1][OH:2]")));
        assertEquals(0.5, new LonelyMappingScore().score(reaction("[CH3:1][OH:2]>>[CH3:3][OH:2]")));
        assertEquals(1, new LonelyMappingScore().score(reaction("[CH3:1][NH2:2]>>[CH3:1][OH:3]")));
    }

    @Test
    void hydrogenMovedToAnAtomWithoutReactantPartnerCountsAgain() {
        // H1 leaves Cl2 for O3: npd 1, npa 1, nec 1 and hNpa 1 give 1 - 5 / 4.
        assertEquals(-0.25, new MappingScoreGeneratorZsM().score(reaction("[Cl:2][H:1]>>[H:1][O:3]")));
    }

    /**
     * Butane-1,3-diol to 3-hydroxybutanal, MDL RXN V2000 with 2D coordinates: C1 is the
     * stereocentre with C2, O3 and C4 around it; O6 is oxidised. The product has the same
     * coordinates and the given maps.
     */
    static RxnMolecule oxidation(int... productMaps) {
        StringBuilder rxn = new StringBuilder("$RXN\n\n\n\n  1  1\n");
        molfile(rxn, new int[] {1, 2, 3, 4, 5, 6}, 1);
        molfile(rxn, productMaps, 2);
        return (RxnMolecule) new MolImporter(new ByteArrayInputStream(rxn.toString().getBytes(StandardCharsets.UTF_8)), "rxn")
            .iterator().next();
    }

    static void molfile(StringBuilder out, int[] maps, int lastBondOrder) {
        double[][] xy = {{0, 0}, {-1.3, -0.75}, {0, 1.5}, {1.3, -0.75}, {2.6, 0}, {3.9, -0.75}};
        String[] symbols = {"C", "C", "O", "C", "C", "O"};
        out.append("$MOL\n\n\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n");
        for (int i = 0; i < 6; i++) {
            out.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0%3d  0  0%n",
                xy[i][0], xy[i][1], 0.0, symbols[i], maps[i]));
        }
        out.append("  1  2  1  0\n  1  3  1  0\n  1  4  1  0\n  4  5  1  0\n  5  6  ").append(lastBondOrder).append("  0\nM  END\n");
    }

    @Test
    void stereoCentreKeepsItsLigandsOnlyUnderTheRightMapping() {
        RxnMolecule right = oxidation(1, 2, 3, 4, 5, 6);
        // The methyl and the methylene of C1 swapped: the centre is turned over.
        RxnMolecule wrong = oxidation(1, 4, 3, 2, 5, 6);
        assertEquals(1, new StereoCenterScore().score(right));
        assertEquals(0.5, new StereoCenterScore().score(wrong));
        assertTrue(new ChainedScore().score(right) > new ChainedScore().score(wrong));
        // Without coordinates no configuration is compared, not even a lost ligand.
        assertEquals(1, new StereoCenterScore().score(
            reaction("[CH:1]([CH3:2])([OH:3])[CH2:4][CH3:5]>>[CH:1]([CH3:2])([Cl:6])[CH2:4][CH3:5]")));
    }
}
