/*
 * One daemon scheduler thread serves every watched response. watch creates a monitor and schedules
 * it at a fixed rate, and the caller must pass the response body through that monitor's instrument
 * so reads advance its counter. Each check compares the counter with the last value seen: a change
 * counts as progress, and no change for the full timeout aborts the response with a stream timeout
 * and stops that monitor. close shuts the scheduler down for all monitors at once.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.linecorp.armeria.common.StreamTimeoutException;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Detects stalled downloads, i.e. responses from which nothing was read for the configured timeout, and aborts them.
 *
 * <p>Stall detection tracks the read bytes by instrumenting the download body. A background task
 * periodically checks whether the download has progressed since the last check.</p>
 */
final class StallWatchdog implements AutoCloseable {

    /**
     * A single daemon thread runs the checks of all monitors one after another and does not keep
     * the JVM alive on exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform()
            .daemon()
            .name("dv-artifact-cache-stall-watchdog")
            .factory()
    );
    private final Duration timeout;
    private final LongSupplier nanoClock;
    private final long pollIntervalMillis;

    StallWatchdog(Duration timeout) {
        this(timeout, System::nanoTime);
    }

    StallWatchdog(Duration timeout, LongSupplier nanoClock) {
        this.timeout = timeout;
        this.nanoClock = nanoClock;
        // The poll interval is a quarter of the timeout, kept between 100 and 1000 ms: 30 s gives
        // 7500, clamped to 1000; 2 s gives 500; 200 ms gives 50, raised to 100.
        this.pollIntervalMillis = Math.clamp(timeout.toMillis() / 4, 100, 1000);
    }

    StallMonitor watch(StreamMessage<?> response) {
        var monitor = new StallMonitor(response, timeout, nanoClock);
        // The future is stored after scheduling, and the field is volatile so a cancel from
        // another thread sees it. The first check runs one interval after watch.
        monitor.scheduledTask = executor.scheduleAtFixedRate(
            monitor,
            pollIntervalMillis,
            pollIntervalMillis,
            TimeUnit.MILLISECONDS
        );
        return monitor;
    }

    @Override
    public void close() {
        // Stops checks for every monitor this watchdog created, including any still running.
        executor.shutdownNow();
    }

    /**
     * Monitors a streamed response, instruments the body and aborts the response if the download stalls.
     */
    static final class StallMonitor implements Runnable {

        private final StreamMessage<?> response;
        private final Duration timeout;
        private final LongSupplier nanoClock;

        /**
         * Updated by the thread reading the body and read by the scheduler thread, so it needs an
         * atomic holder.
         */
        private final AtomicLong bytesRead = new AtomicLong();
        private volatile ScheduledFuture<?> scheduledTask;

        /**
         * Read and written only in the constructor and in run, which always executes on the single
         * scheduler thread.
         */
        private long lastBytesRead;
        private long lastProgressNanos;

        private StallMonitor(StreamMessage<?> response, Duration timeout, LongSupplier nanoClock) {
            this.response = response;
            this.timeout = timeout;
            this.nanoClock = nanoClock;
            // Creation counts as progress, so a body that is never read is aborted one timeout
            // after watch.
            this.lastProgressNanos = nanoClock.getAsLong();
        }

        /**
         * Wraps the body stream so each read is reported to the progress monitor.
         */
        InputStream instrument(InputStream body) {
            return new ProxyInputStream(body) {
                @Override
                protected void afterRead(int count) {
                    // Zero and end-of-stream reads do not count as progress.
                    if (count > 0) {
                        bytesRead.lazySet(bytesRead.get() + count);
                    }
                }
            };
        }

        /**
         * Stops the background progress check.
         */
        void cancel() {
            var task = scheduledTask;
            if (task != null) {
                // Passing false lets a check already in progress finish instead of interrupting
                // it.
                task.cancel(false);
            }
        }

        @Override
        public void run() {
            var now = nanoClock.getAsLong();
            var currentBytesRead = bytesRead.get();
            // Progress is stamped at check time rather than read time, so any change in the count
            // resets the stall clock.
            if (currentBytesRead != lastBytesRead) {
                lastBytesRead = currentBytesRead;
                lastProgressNanos = now;
                return;
            }

            // With a 10 s timeout and 1000 ms polling, the abort happens at the first check at
            // least 10 s after the last check that saw a change, then the task cancels itself so
            // it aborts only once.
            if ((now - lastProgressNanos) >= timeout.toNanos()) {
                response.abort(new StreamTimeoutException("Nothing was read from the download for " + timeout.toMillis() + " ms"));
                cancel();
            }
        }

    }
}
