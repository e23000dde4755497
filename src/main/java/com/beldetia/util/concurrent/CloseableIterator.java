package com.beldetia.util.concurrent;

import com.beldetia.common.annotations.PublicApi;

import java.util.Iterator;

/**
 * {@code CloseableIterator} objects provide access to an internal collection of resources.
 *
 * @param <T> the type of elements returned by this iterator
 * 
 * @see Processor
 */
@PublicApi
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
    /**
     * Closes the iterator and cancel resources.
     * <p>
     * If the iterator was already closed, then invoking this method has no effect.
     */
    @Override
    void close();
}
