/*
 * Feeds cached input to a pool of workers on one dispatcher thread and puts each submitted task's
 * Future on an output queue. Items are pulled from the reader in batches of up to its
 * maxBlockSize, and each is paired with an idle worker before submission. Because futures are
 * queued in submission order, results come out in input order while being computed concurrently.
 * The dispatcher runs until the reader is cancelled or stops running, then shuts down the
 * executor.
 */
package com.beldetia.util.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BufferedIteratorWriter<I, O> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_WRITE_INTERRUPTED = "Data writing has been interrupted.";
    private static final System.Logger LOGGER = System.getLogger(
        BufferedIteratorWriter.class.getName()
    );


    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final BufferedIteratorReader<I> bufferedInputReader;
    /**
     * Set by proceedWithBuffer and then read by addResultToOutputOrWait, both on the dispatcher
     * thread.
     */
    private Future<O> futureResult;
    private final List<I> buffer = new LinkedList<>();
    private final BlockingQueue<Worker<I, O>> idleWorkersPool;
    private final BlockingQueue<Future<O>> outputQueue;
    private final Thread dataProcessorThread = new Thread(() -> {
        try {
            writeProcessedDataToOutput();
        } catch (InterruptedException e) {
            LOGGER.log(System.Logger.Level.WARNING, DATA_WRITE_INTERRUPTED, e);
        } finally {
            executor.shutdown();
        }
    });

    BufferedIteratorWriter(BufferedIteratorReader<I> reader,
                           BlockingQueue<Future<O>> outputQueue,
                           List<? extends Worker<I, O>> workers
    ) {
        bufferedInputReader = reader;
        idleWorkersPool = new ArrayBlockingQueue<>(workers.size());
        idleWorkersPool.addAll(workers);
        this.outputQueue = outputQueue;
    }

    void start() {
        dataProcessorThread.start();
    }

    boolean isRunning() {
        return dataProcessorThread.isAlive();
    }

    /**
     * Only waits for the dispatcher, whose loops stop on the reader's cancelled flag, so the
     * reader must be cancelled first or this waits until the reader stops running.
     */
    void cancel() {
        try {
            dataProcessorThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(System.Logger.Level.WARNING, DATA_WRITE_INTERRUPTED, e);
        }
    }

    private void writeProcessedDataToOutput() throws InterruptedException {
        while (shouldWriteData()) {
            proceedWithBufferOrWaitIfEmpty();
        }
    }

    private boolean shouldWriteData() {
        return !bufferedInputReader.isCancelled() && bufferedInputReader.isRunning();
    }

    private void proceedWithBufferOrWaitIfEmpty() throws InterruptedException {
        if (bufferedInputReader.drainTo(buffer, bufferedInputReader.getMaxBlockSize()) > 0) {
            proceedWithBuffer();
        } else {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void proceedWithBuffer() throws InterruptedException {
        while (!bufferedInputReader.isCancelled() && !buffer.isEmpty()) {
            futureResult = executor.submit(getAvailableWorker());
            addResultToOutputOrWait();
        }
    }

    private Worker<I, O> getAvailableWorker() throws InterruptedException {
        I item = buffer.remove(0);
        // take blocks while the pool is empty, so no more tasks than workers are handed out until
        // a worker comes back.
        Worker<I, O> worker = idleWorkersPool.take();
        worker.prepare(item, idleWorkersPool);
        return worker;
    }

    private void addResultToOutputOrWait() throws InterruptedException {
        // Retries every 100 ms while the output queue is full; on cancel the future is dropped
        // without being queued.
        while (!bufferedInputReader.isCancelled() && !outputQueue.offer(futureResult, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }
}
