/*
 * Each context-returning hook gives back a new array with one slot per plugin, and hooks that
 * receive contexts split them with part so that plugin i sees only slot i. Hooks that return
 * nothing just forward the event and each plugin's slot.
 */
package cinnamon.instrument.java.future;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Hands every event to several plugins. A context is an array holding each plugin's own context,
 * in plugin order, and each plugin gets its own element back.
 */
public final class JavaFutureEnsemble extends JavaFutureInstrumentation {

    /**
     * Fixed at construction; the position of a plugin here is its slot in every context array.
     */
    private final JavaFutureInstrumentation[] plugins;

    public JavaFutureEnsemble(List<JavaFutureInstrumentation> plugins) {
        // Copied into an array, so later changes to the list are not seen.
        this.plugins = plugins.toArray(new JavaFutureInstrumentation[0]);
    }

    /**
     * A context that is not an array, such as null, gives null to every plugin; arrays built here
     * always have plugins.length slots, so index stays in range.
     */
    private Object part(Object context, int index) {
        return context instanceof Object[] ? ((Object[]) context)[index] : null;
    }

    @Override
    public boolean enabled() {
        for (JavaFutureInstrumentation plugin : plugins) {
            // True as soon as one plugin is enabled; the event hooks below still call every
            // plugin, whether enabled or not.
            if (plugin.enabled()) return true;
        }
        return false;
    }

    @Override
    public void futureCreated(CompletableFuture<?> future) {
        for (JavaFutureInstrumentation plugin : plugins) plugin.futureCreated(future);
    }

    @Override
    public Object futureCompleting(CompletableFuture<?> future) {
        Object[] contexts = new Object[plugins.length];
        // Slot i holds plugin i's completing context, returned to the caller as one array.
        for (int i = 0; i < plugins.length; i++) contexts[i] = plugins[i].futureCompleting(future);
        return contexts;
    }

    @Override
    public Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> other, Object context, Object otherContext) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].futureJoin(future, other, part(context, i), part(otherContext, i));
        return contexts;
    }

    @Override
    public Object futureCallbackAdded(CompletableFuture<?> future, Executor executor) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++) contexts[i] = plugins[i].futureCallbackAdded(future, executor);
        return contexts;
    }

    @Override
    public Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object callbackContext, Object completingContext) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].futureCallbackScheduled(future, executor, part(callbackContext, i), part(completingContext, i));
        return contexts;
    }

    @Override
    public Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].futureCallbackStarted(future, executor, part(scheduledContext, i));
        return contexts;
    }

    @Override
    public void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object startedContext) {
        // Nothing is returned; each plugin just gets its own slot of the started context.
        for (int i = 0; i < plugins.length; i++) plugins[i].futureCallbackCompleted(future, executor, part(startedContext, i));
    }

    @Override
    public Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++) contexts[i] = plugins[i].futureRunnableScheduled(future, executor);
        return contexts;
    }

    @Override
    public Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].futureRunnableStarted(future, executor, part(scheduledContext, i));
        return contexts;
    }

    @Override
    public void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object startedContext) {
        // As with callbacks, each plugin gets only its own slot, and nothing is returned.
        for (int i = 0; i < plugins.length; i++) plugins[i].futureRunnableCompleted(future, executor, part(startedContext, i));
    }
}
