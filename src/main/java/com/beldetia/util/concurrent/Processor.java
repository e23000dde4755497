/*
 * Builds an iterator that applies workers to each element of a source. Several workers give the
 * threaded strategy with a result cache, and a single worker gives processing on the caller's
 * thread.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.List;

public interface Processor<O> extends CloseableIterator<O> {

    int DEFAULT_CACHE_SIZE = 1000;

    @Override
    void close();

    @SafeVarargs
    static <I, O> Processor<O> of(Iterator<I> iterator, Worker<I, O>... workers) {
        return of(iterator, DEFAULT_CACHE_SIZE, List.of(workers));
    }

    static <I, O> Processor<O> of(Iterator<I> iterator,
                                  int cacheSize,
                                  List<? extends Worker<I, O>> workers
    ) {
        // An empty list is rejected here, and the varargs form also arrives here.
        if (workers.isEmpty()) {
            throw new IllegalArgumentException("No workers specified.");
        }

        return workers.size() > 1
            ? new MultiThreadStrategy<>(iterator, cacheSize, workers)
            : new SingleThreadStrategy<>(iterator, workers.get(0));
    }
}
