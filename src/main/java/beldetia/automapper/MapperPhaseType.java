package beldetia.automapper;

/**
 * The phases whose results mapAndCollect records.
 */
enum MapperPhaseType {
    INPUT, OUTPUT, SIMPLIFIER, MCES, HEURISTIC, CONVERTER
}
