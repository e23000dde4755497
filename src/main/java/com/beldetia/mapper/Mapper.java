package com.beldetia.mapper;

/**
 * Maps the atoms of an item, such as a reaction, and sets how the result is written.
 *
 * @param <T> the type of the item mapped
 */
public interface Mapper<T> {

    /**
     * How the computed atom maps are written back: every atom, only the changing atoms, or only
     * the atoms that stay paired.
     */
    enum MappingStyle {
        COMPLETE, CHANGING, MATCHING
    }

    /**
     * @return true if the item has been mapped
     */
    boolean map(T item);

    void setMappingStyle(MappingStyle mappingStyle);

    void setMarkBonds(boolean markBonds);

    void setKeepMapping(boolean keepMapping);
}
