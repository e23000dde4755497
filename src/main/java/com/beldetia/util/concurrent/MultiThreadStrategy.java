/*
 * Exposes the results of running workers concurrently over a source iterator as a lazily started
 * iterator. The first hasNext or next starts the reader and writer threads. Each hasNext then
 * fetches at most one result from the shared output queue, waiting on its Future, and caches it
 * until next hands it out. A failed result is stored and thrown from the next call to next, so
 * iteration can continue past it. close cancels the reader, waits for the writer, and makes
 * hasNext return false.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

class MultiThreadStrategy<I, O> implements Processor<O> {

    private static final String DATA_PROCESSING_INTERRUPTED = "Data processing has been interrupted.";
    private static final String DATA_PROCESSING_FAILED = "Data processing failed.";
    private static final String INVALID_CACHE_SIZE = "Cache size must be positive.";
    private static final String INVALID_WORKER_COUNT
        = "At least two worker is required. Consider using "
        + SingleThreadStrategy.class.getSimpleName()
        + " for single thread processing.";

    private static final String REMOVE_NOT_SUPPORTED = "Remove is not supported";
    private static final String NO_MORE_ELEMENTS = "No more elements.";
    private static final System.Logger LOGGER = System.getLogger(
        MultiThreadStrategy.class.getName()
    );
    private static final int WAIT_TIME = 100;

    private O nextItem = null;
    private boolean nextItemPrepared = false;
    private boolean hasNextItem = false;
    private boolean iterationStarted = false;
    private volatile boolean iterationCancelled = false;

    private final BlockingQueue<Future<O>> outputQueue;
    private RuntimeException workerException = null;
    private final BufferedIteratorReader<I> bufferedInputReader;
    private final BufferedIteratorWriter<I, O> bufferedOutputWriter;

    MultiThreadStrategy(Iterator<I> iterator, int cacheSize, List<? extends Worker<I, O>> workers) {
        assertCacheSize(cacheSize);
        assertWorkers(workers.size());
        // The output queue holds at least one future per worker; for example, 3 workers and a
        // cache size of 1000 give it a capacity of 1000.
        outputQueue = new LinkedBlockingQueue<>(Math.max(workers.size(), cacheSize));
        bufferedInputReader = new BufferedIteratorReader<>(iterator, workers.size(), cacheSize);
        bufferedOutputWriter = new BufferedIteratorWriter<>(
            bufferedInputReader, outputQueue, workers
        );
    }

    private static void assertCacheSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException(INVALID_CACHE_SIZE);
        }
    }

    private static void assertWorkers(int workerCount) {
        if (workerCount < 2) {
            throw new IllegalArgumentException(INVALID_WORKER_COUNT);
        }
    }

    private void prepareNext() {
        startProcessingIfNotRunning();
        doItemPreparation();
    }

    private void startProcessingIfNotRunning() {
        if (!iterationStarted) {
            iterationStarted = true;
            bufferedInputReader.start();
            bufferedOutputWriter.start();
        }
    }

    private void doItemPreparation() {
        try {
            getNextProcessedItem();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stores the failure so the caller receives it from
            // next.
            Thread.currentThread().interrupt();
            workerException = new IllegalStateException(DATA_PROCESSING_INTERRUPTED, e);
            LOGGER.log(System.Logger.Level.WARNING, DATA_PROCESSING_INTERRUPTED, e);
        } catch (ExecutionException e) {
            // next() rethrows a runtime cause as it is and wraps any other cause.
            if (e.getCause() instanceof RuntimeException) {
                workerException = (RuntimeException) e.getCause();
            } else {
                workerException = new IllegalStateException(DATA_PROCESSING_FAILED, e.getCause());
            }
            LOGGER.log(System.Logger.Level.INFO, DATA_PROCESSING_FAILED, e);
        } finally {
            // Marked prepared even on failure, so next consumes this slot and throws the stored
            // exception.
            nextItemPrepared = true;
        }
    }

    private void getNextProcessedItem() throws InterruptedException, ExecutionException {
        // Assumed true up front, so an exception while fetching leaves hasNextItem true and next
        // reaches the stored failure.
        hasNextItem = true;
        while (bufferedOutputWriter.isRunning()) {
            if (nextItemRetrievedFromQueue()) {
                return;
            }
            Thread.sleep(WAIT_TIME);
        }
        // A last check after the writer ends catches a future queued just before it stopped; only
        // then is the end reported.
        if (nextItemRetrievedFromQueue()) {
            return;
        }
        hasNextItem = false;
    }

    private boolean nextItemRetrievedFromQueue() throws InterruptedException, ExecutionException {
        if (!outputQueue.isEmpty()) {
            // get blocks until that worker's task finishes, which keeps results in queue order.
            nextItem = outputQueue.remove().get();
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        if (iterationCancelled) {
            return false;
        }
        if (!nextItemPrepared) {
            prepareNext();
        }
        return hasNextItem;
    }

    @Override
    public O next() {
        if (hasNext()) {
            // Clearing the flag before the failure check lets the following hasNext fetch a new
            // result even when this call throws.
            nextItemPrepared = false;
            throwExceptionIfRetrieveFailed();
            return nextItem;
        }
        throw new NoSuchElementException(NO_MORE_ELEMENTS);
    }

    private void throwExceptionIfRetrieveFailed() {
        if (workerException != null) {
            RuntimeException failure = workerException;
            workerException = null;
            throw failure;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(REMOVE_NOT_SUPPORTED);
    }

    @Override
    public void close() {
        // The writer's loops end only when the reader reports cancelled or stopped, so the reader
        // is cancelled before the writer is joined.
        bufferedInputReader.cancel();
        bufferedOutputWriter.cancel();
        iterationCancelled = true;
    }
}
