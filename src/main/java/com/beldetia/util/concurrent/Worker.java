package com.beldetia.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * Processes one item at a time. The writer prepares an idle worker with an item and submits it;
 * when the item is done the worker puts itself back into the pool of idle workers.
 */
public abstract class Worker<I, O> implements Callable<O> {

    private I item;
    private BlockingQueue<Worker<I, O>> idleWorkers;

    void prepare(I item, BlockingQueue<Worker<I, O>> idleWorkers) {
        this.item = item;
        this.idleWorkers = idleWorkers;
    }

    /**
     * The worker returns to the pool also when process throws, or the writer would wait for ever.
     */
    @Override
    public O call() throws InterruptedException {
        try {
            return process(item);
        } finally {
            idleWorkers.put(this);
        }
    }

    public abstract O process(I item);
}
