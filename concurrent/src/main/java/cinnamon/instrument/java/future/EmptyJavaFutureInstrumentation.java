/*
 * Every hook here does nothing. Hooks that return a context give null, except futureJoin, which
 * hands back the first future's context unchanged.
 */
package cinnamon.instrument.java.future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Enabled and doing nothing: the base that plugins extend, overriding the events they want.
 */
public class EmptyJavaFutureInstrumentation extends JavaFutureInstrumentation {
    @Override
    public boolean enabled() {
        // Enabled, so a plugin built on this class receives events even if it overrides nothing
        // else.
        return true;
    }

    @Override
    public void futureCreated(CompletableFuture<?> future) {
    }

    @Override
    public Object futureCompleting(CompletableFuture<?> future) {
        return null;
    }

    @Override
    public Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> other, Object context, Object otherContext) {
        // Returns the incoming context and ignores otherContext, so a join keeps the context of
        // the first future.
        return context;
    }

    @Override
    public Object futureCallbackAdded(CompletableFuture<?> future, Executor executor) {
        return null;
    }

    @Override
    public Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object callbackContext, Object completingContext) {
        return null;
    }

    @Override
    public Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext) {
        return null;
    }

    @Override
    public void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object startedContext) {
    }

    @Override
    public Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor) {
        return null;
    }

    @Override
    public Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext) {
        return null;
    }

    @Override
    public void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object startedContext) {
    }
}
