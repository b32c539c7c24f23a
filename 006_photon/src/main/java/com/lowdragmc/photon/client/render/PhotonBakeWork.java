package com.lowdragmc.photon.client.render;

import com.lowdragmc.photon.PhotonConfig;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bake for a frame's deferred render units. Units are generated, in parallel
 * when the queue is heavy enough, and then finished one by one on the calling
 * thread in the order they were queued.
 *
 * <p>Generate and finish never overlap: every generation is joined before the
 * first finish. Which worker took which unit is invisible to the output,
 * because results are appended by queue position.</p>
 */
public final class PhotonBakeWork {
    /**
     * Workers of Photon's own daemon pool: two processors are left free, with
     * at least one and at most eight workers.
     */
    private static final int WORKERS = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));

    /**
     * Below this much estimated work a queue is generated inline.
     */
    private static final int MIN_PARALLEL_WEIGHT = 4096;

    private static ExecutorService pool;

    /**
     * One deferred render. {@link #generate} may run on a worker;
     * {@link #finish} runs on the draining thread, in queue order.
     */
    public interface Unit {
        /**
         * A rough cost, used to decide whether the queue is worth dispatching.
         */
        int weight();

        void generate();

        void finish(List<PhotonWorldRenderState.DrawJob> out);

        void discard();
    }

    /**
     * Collects draw jobs in place and deferred units behind a slot, so that
     * {@link #drainInto} emits everything in the order it was added.
     */
    public static final class Sink extends AbstractList<PhotonWorldRenderState.DrawJob> {
        private final List<Object> slots = new ArrayList<>();
        private final List<Unit> units = new ArrayList<>();
        private long weight;

        @Override
        public boolean add(PhotonWorldRenderState.DrawJob job) {
            return slots.add(job);
        }

        @Override
        public PhotonWorldRenderState.DrawJob get(int index) {
            if (slots.get(index) instanceof PhotonWorldRenderState.DrawJob job) return job;
            throw new UnsupportedOperationException("a deferred unit has no job yet");
        }

        @Override
        public int size() {
            return slots.size();
        }

        public void defer(Unit unit) {
            slots.add(unit);
            units.add(unit);
            weight += unit.weight();
        }

        /**
         * Release every queued unit, for a batch that is abandoned instead of
         * drained.
         */
        public void discard() {
            units.forEach(Unit::discard);
        }

        /**
         * Generate the queued work then append, in order, to {@code out}.
         */
        public void drainInto(List<PhotonWorldRenderState.DrawJob> out) {
            drainInto(out, units.size() > 1 && weight >= MIN_PARALLEL_WEIGHT
                    && WORKERS > 1 && PhotonConfig.INSTANCE.parallelBake.get());
        }

        void drainInto(List<PhotonWorldRenderState.DrawJob> out, boolean parallel) {
            Throwable failure = this.generate(parallel);
            // nothing has been finished yet, so a generate failure is nothing
            // but cleanup
            if (failure != null) {
                units.forEach(Unit::discard);
                throw bakeFailure(failure);
            }
            int finished = 0;
            try {
                for (Object slot : slots) {
                    if (slot instanceof PhotonWorldRenderState.DrawJob job) {
                        out.add(job);
                    } else {
                        ((Unit) slot).finish(out);
                        finished++;
                    }
                }
            } catch (RuntimeException | Error failed) {
                // the units after the failing one were generated but never
                // finished - discard them
                for (int i = finished + 1; i < units.size(); i++) {
                    units.get(i).discard();
                }
                throw failed;
            }
        }

        /**
         * Generate every unit, returning the first failure or null. Everything
         * is joined before it returns, so nothing it reports is still running.
         */
        private Throwable generate(boolean parallel) {
            if (units.isEmpty()) return null;
            if (!parallel) {
                for (Unit unit : units) {
                    try {
                        unit.generate();
                    } catch (RuntimeException | Error failed) {
                        return failed;
                    }
                }
                return null;
            }
            // heaviest first, so the tail of the queue is small work
            var queue = new ArrayList<>(units);
            queue.sort(Comparator.comparingInt(Unit::weight).reversed());
            var next = new AtomicInteger();
            var failure = new AtomicReference<Throwable>();
            // the caller pulls alongside its helpers; pulling stops at the
            // first failure
            Runnable pull = () -> {
                for (int i = next.getAndIncrement(); i < queue.size() && failure.get() == null; i = next.getAndIncrement()) {
                    try {
                        queue.get(i).generate();
                    } catch (Throwable error) {
                        failure.compareAndSet(null, error);
                    }
                }
            };
            var helpers = new ArrayList<Future<?>>();
            for (int i = Math.min(WORKERS, queue.size() - 1); i > 0; i--) {
                helpers.add(pool().submit(pull));
            }
            pull.run();
            for (var helper : helpers) {
                try {
                    helper.get();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    failure.compareAndSet(null, interrupted);
                } catch (ExecutionException wrapped) {
                    failure.compareAndSet(null, wrapped.getCause());
                }
            }
            return failure.get();
        }
    }

    private static ExecutorService pool() {
        if (pool == null) {
            var count = new AtomicInteger();
            pool = Executors.newFixedThreadPool(WORKERS, task -> {
                var thread = new Thread(task, "Photon Bake #" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        return pool;
    }

    private static RuntimeException bakeFailure(Throwable failure) {
        if (failure instanceof RuntimeException runtime) return runtime;
        if (failure instanceof Error error) throw error;
        return new IllegalStateException("Photon's bake failed", failure);
    }

    private PhotonBakeWork() {}
}
