package cinnamon.instrument.java.future;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * What a woven CompletableFuture reports. Lives on the boot class path, next to the JDK class that
 * calls it. The single instance is built from the plugins named in the system property
 * cinnamon.instrumentations.
 */
public abstract class JavaFutureInstrumentation {

    /**
     * The context every hook hands on when instrumentation is disabled.
     */
    public static final Object EMPTY_CONTEXT = new Object();

    private static volatile JavaFutureInstrumentation instance;
    private static boolean creating;

    /**
     * Null while the plugins are being built, so futures created by that work stay uninstrumented.
     */
    public static JavaFutureInstrumentation get() {
        JavaFutureInstrumentation result = instance;
        if (result == null) {
            synchronized (JavaFutureInstrumentation.class) {
                if (instance == null && !creating) {
                    creating = true;
                    try {
                        instance = create(System.getProperty("cinnamon.instrumentations"));
                    } finally {
                        creating = false;
                    }
                }
                result = instance;
            }
        }
        return result;
    }

    private static JavaFutureInstrumentation create(String names) {
        List<JavaFutureInstrumentation> plugins = new ArrayList<>();
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (name.isBlank()) continue;
            try {
                Class<?> plugin = Class.forName(name.trim(), true, ClassLoader.getSystemClassLoader());
                if (JavaFutureInstrumentation.class.isAssignableFrom(plugin)) {
                    plugins.add((JavaFutureInstrumentation) plugin.getDeclaredConstructor().newInstance());
                }
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof DisabledException)) {
                    System.err.println("Cannot create Java future instrumentation " + name + ": " + e.getCause());
                }
            } catch (NoClassDefFoundError e) {
                // a plugin of another SPI, whose base class this loader does not define
            } catch (ReflectiveOperationException | LinkageError e) {
                System.err.println("Cannot create Java future instrumentation " + name + ": " + e);
            }
        }
        if (plugins.isEmpty()) return new NoJavaFutureInstrumentation();
        return plugins.size() == 1 ? plugins.get(0) : new JavaFutureEnsemble(plugins);
    }

    public abstract boolean enabled();

    public abstract void futureCreated(CompletableFuture<?> future);

    public abstract Object futureCompleting(CompletableFuture<?> future);

    public abstract Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> other, Object context, Object otherContext);

    public abstract Object futureCallbackAdded(CompletableFuture<?> future, Executor executor);

    public abstract Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object callbackContext, Object completingContext);

    public abstract Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext);

    public abstract void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object startedContext);

    public abstract Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor);

    public abstract Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object scheduledContext);

    public abstract void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object startedContext);

    /**
     * Thrown by a plugin's constructor to leave that plugin out.
     */
    public static class DisabledException extends RuntimeException {
        public DisabledException(String message) {
            super(message);
        }
    }
}
