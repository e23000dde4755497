package com.beldetia.mapper;

/**
 * Rates an item, such as a mapped reaction; a higher value is a better item.
 *
 * @param <T> the type of the item scored
 */
public interface Score<T> {

    double score(T item);
}
