package com.beldetia.util.concurrent;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProcessorTest {

    /**
     * Squares its item after a delay that is longer for earlier items, so that later items finish
     * first; fails on 6 with an exception and on 13 with an error, and notes the thread it ran on.
     */
    static class SquareWorker extends Worker<Integer, String> {

        final List<String> threads = new ArrayList<>();

        @Override
        public String process(Integer item) {
            synchronized (threads) {
                threads.add(Thread.currentThread().getName());
            }
            if (item == 6) {
                throw new IllegalArgumentException("unlucky");
            }
            if (item == 13) {
                throw new StackOverflowError("unlucky");
            }
            try {
                Thread.sleep(Math.max(0, 20 - item));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return item + "^2=" + item * item;
        }
    }

    private static List<Integer> items(int count) {
        return IntStream.range(0, count).boxed().collect(java.util.stream.Collectors.toList());
    }

    /**
     * Two failures on two workers: a worker that failed must be idle again, or the run stalls.
     */
    @Test
    void manyWorkersKeepInputOrderAndGoOnPastFailures() {
        Processor<String> processor = Processor.of(items(20).iterator(), new SquareWorker(), new SquareWorker());
        List<String> results = new ArrayList<>();
        while (processor.hasNext()) {
            if (results.size() == 6) {
                assertThrows(IllegalArgumentException.class, processor::next);
                results.add("failed");
            } else if (results.size() == 13) {
                assertThrows(IllegalStateException.class, processor::next);
                results.add("failed");
            } else {
                results.add(processor.next());
            }
        }
        assertEquals(20, results.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(i == 6 || i == 13 ? "failed" : i + "^2=" + i * i, results.get(i));
        }
    }

    @Test
    void oneWorkerRunsOnTheCallersThread() {
        SquareWorker worker = new SquareWorker();
        Processor<String> processor = Processor.of(items(3).iterator(), worker);
        assertEquals("0^2=0", processor.next());
        assertEquals("1^2=1", processor.next());
        assertEquals(List.of(Thread.currentThread().getName(), Thread.currentThread().getName()), worker.threads);
    }

    @Test
    void closeEndsIteration() {
        Processor<String> many = Processor.of(items(5000).iterator(), new SquareWorker(), new SquareWorker());
        many.next();
        many.close();
        assertFalse(many.hasNext());
        Processor<String> one = Processor.of(items(5).iterator(), new SquareWorker());
        one.close();
        assertFalse(one.hasNext());
    }
}
