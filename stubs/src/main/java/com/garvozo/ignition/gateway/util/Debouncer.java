// Stand-in for the host platform's Debouncer: values submitted in quick succession are collapsed;
// the consumer gets the latest one once no new value came for the delay.
package com.garvozo.ignition.gateway.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class Debouncer<T> {

    private final Consumer<T> consumer;
    private final ScheduledExecutorService scheduler;
    private final Executor executor;
    private final long delayMillis;
    private ScheduledFuture<?> pending;

    private Debouncer(Builder<T> builder) {
        this.consumer = builder.consumer;
        this.scheduler = builder.scheduler;
        this.executor = builder.executor != null ? builder.executor : Runnable::run;
        this.delayMillis = builder.delayMillis;
    }

    public static <T> Builder<T> debounce(Consumer<T> consumer) {
        return new Builder<>(consumer);
    }

    public synchronized void submit(T value) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.schedule(() -> executor.execute(() -> consumer.accept(value)),
            delayMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder<T> {
        private final Consumer<T> consumer;
        private ScheduledExecutorService scheduler;
        private Executor executor;
        private long delayMillis;

        private Builder(Consumer<T> consumer) {
            this.consumer = consumer;
        }

        public Builder<T> setScheduler(ScheduledExecutorService scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        /** Runs the consumer; without one it runs on the scheduler's thread. */
        public Builder<T> setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder<T> setDelay(long delay, TimeUnit unit) {
            this.delayMillis = unit.toMillis(delay);
            return this;
        }

        public Debouncer<T> build() {
            if (scheduler == null) {
                throw new IllegalStateException("Debouncer needs a scheduler");
            }
            return new Debouncer<>(this);
        }
    }
}
