/*
 * Prefetches elements of a source iterator on a background thread into a bounded cache that
 * consumers drain in batches. Items are staged in a second queue and moved to the cache as one
 * block once at least minBlockSize are staged and they all fit. cancel sets a volatile flag that
 * every reader loop checks, then waits for the thread to end.
 */
package com.beldetia.util.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class BufferedIteratorReader<T> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_READ_INTERRUPTED = "Data reading has been interrupted.";
    private static final System.Logger LOGGER = System.getLogger(
        BufferedIteratorReader.class.getName()
    );


    private final Iterator<T> iterator;
    private final BlockingQueue<T> temporaryBuffer;
    private final BlockingQueue<T> iteratorCache;
    /**
     * MultiThreadStrategy passes the worker count here and the cache size as maxBlockSize; for
     * example, 4 and 1000 give both queues a capacity of 1000.
     */
    private final int minBlockSize;
    private final int maxBlockSize;
    private volatile boolean cancelled = false;
    private final Thread readerThread = new Thread(() -> {
        try {
            readDataToIteratorCache();
        } catch (InterruptedException e) {
            LOGGER.log(System.Logger.Level.WARNING, DATA_READ_INTERRUPTED, e);
        }
    });

    BufferedIteratorReader(Iterator<T> iterator, int minBlockSize, int maxBlockSize) {
        this.iterator = iterator;
        this.minBlockSize = minBlockSize;
        this.maxBlockSize = maxBlockSize;
        temporaryBuffer = new LinkedBlockingQueue<>(Math.max(minBlockSize, maxBlockSize));
        iteratorCache = new LinkedBlockingQueue<>(Math.max(minBlockSize, maxBlockSize));
    }

    void start() {
        readerThread.start();
    }

    /**
     * Holding the monitor during join makes a concurrent isCancelled call wait until the reader
     * thread has ended.
     */
    synchronized void cancel() {
        cancelled = true;
        try {
            readerThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(System.Logger.Level.WARNING, DATA_READ_INTERRUPTED, e);
        }
    }

    boolean isRunning() {
        // Stays true while cached items remain after the reader thread ends, so consumers still
        // drain the tail.
        return readerThread.isAlive() || !iteratorCache.isEmpty();
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    int drainTo(Collection<T> collection, int maxElements) {
        return iteratorCache.drainTo(collection, maxElements);
    }

    int getMaxBlockSize() {
        return maxBlockSize;
    }

    private void readDataToIteratorCache() throws InterruptedException {
        while (!cancelled && iterator.hasNext()) {
            addToBufferOrWait();
            drainBufferIfPossible();
        }
        drainRemainingBufferItems();
    }

    private void addToBufferOrWait() throws InterruptedException {
        if (temporaryBuffer.remainingCapacity() > 0) {
            addItemToBuffer();
        } else {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void addItemToBuffer() throws InterruptedException {
        T item = iterator.next();
        // The item is already taken from the source, so cancelling during this wait leaves it out
        // of the queue.
        while (!cancelled && !temporaryBuffer.offer(item, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void drainBufferIfPossible() {
        if (temporaryBuffer.size() >= minBlockSize
            && temporaryBuffer.size() <= iteratorCache.remainingCapacity()
        ) {
            temporaryBuffer.drainTo(iteratorCache);
        }
    }

    private void drainRemainingBufferItems() {
        // Moves only as many items as the cache can hold on each pass, and repeats until the
        // consumer frees room or cancel is called.
        while (!cancelled && !temporaryBuffer.isEmpty()) {
            temporaryBuffer.drainTo(iteratorCache, iteratorCache.remainingCapacity());
        }
    }
}
