/*
 * Scores a mapped reaction: a zero StructureScore returns 0 at once, and otherwise the result is
 * the product of the distance, CC bond, lonely mapping and stereocenter scores, with the structure
 * value itself left out.
 */
package com.beldetia.mapper.score;

import beldetia.struc.RxnMolecule;

public class ChainedScore extends MappingScoreRV {

    @Override
    public double score(RxnMolecule item) {
        final StructureScore structureScore = new StructureScore();

        final double structureScoreValue = structureScore.score(item);

        if (structureScoreValue == 0) {
            return 0;
        }

        final DistanceScore distanceScore = new DistanceScore();
        final double distanceScoreValue = distanceScore.score(item);

        final CCBondScore ccBondScore = new CCBondScore();
        final double ccBondScoreValue = ccBondScore.score(item);

        final LonelyMappingScore lonelyMappingScore = new LonelyMappingScore();
        final double lonelyMappingScoreValue = lonelyMappingScore.score(item);

        final StereoCenterScore stereoCenterScore = new StereoCenterScore();
        final double stereoCenterScoreValue = stereoCenterScore.score(item);

        // Any zero factor zeroes the result; for example, 0.5 × 1 × 1 × 0.5 gives 0.25.
        return distanceScoreValue * ccBondScoreValue * lonelyMappingScoreValue * stereoCenterScoreValue;
    }

}
