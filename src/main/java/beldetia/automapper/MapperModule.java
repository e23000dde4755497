package beldetia.automapper;

/**
 * One phase of the MCS based mapper; each module adds its atom maps to the reaction mapping.
 */
interface MapperModule {

    MapperPhaseType getPhaseType();

    void map(ReactionMapping reactionMapping);
}
