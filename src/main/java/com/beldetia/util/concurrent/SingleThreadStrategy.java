/*
 * Applies one worker to each source element on the calling thread as next is called, with no
 * buffering.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleThreadStrategy<I, O> implements Processor<O> {

    private static final String NO_MORE_ELEMENTS = "No more elements.";

    private final Iterator<I> iterator;
    private final Worker<I, O> worker;
    private boolean cancelled = false;

    SingleThreadStrategy(Iterator<I> iterator, Worker<I, O> worker) {
        this.iterator = iterator;
        this.worker = worker;
    }

    @Override
    public boolean hasNext() {
        return !cancelled && iterator.hasNext();
    }

    @Override
    public O next() {
        if (cancelled) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        }
        // hasNext is not consulted here, so an exhausted source's own exception propagates.
        return worker.process(iterator.next());
    }

    @Override
    public void remove() {
        if (cancelled) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        }
        iterator.remove();
    }

    @Override
    public void close() {
        // Only sets the flag; afterwards hasNext is false and both next and remove throw
        // NoSuchElementException.
        cancelled = true;
    }
}
