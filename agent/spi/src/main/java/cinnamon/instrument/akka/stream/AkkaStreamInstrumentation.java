package cinnamon.instrument.akka.stream;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * What woven Akka Streams code reports. The single instance is built from the plugins named in
 * the system property cinnamon.instrumentations.
 */
public abstract class AkkaStreamInstrumentation {

    private static volatile AkkaStreamInstrumentation instance;

    public static AkkaStreamInstrumentation get() {
        AkkaStreamInstrumentation result = instance;
        if (result == null) {
            synchronized (AkkaStreamInstrumentation.class) {
                if (instance == null) {
                    instance = create(System.getProperty("cinnamon.instrumentations"));
                }
                result = instance;
            }
        }
        return result;
    }

    private static AkkaStreamInstrumentation create(String names) {
        List<AkkaStreamInstrumentation> plugins = new ArrayList<>();
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (name.isBlank()) continue;
            try {
                Class<?> plugin = Class.forName(name.trim(), true, AkkaStreamInstrumentation.class.getClassLoader());
                if (AkkaStreamInstrumentation.class.isAssignableFrom(plugin)) {
                    plugins.add((AkkaStreamInstrumentation) plugin.getDeclaredConstructor().newInstance());
                }
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof DisabledException)) {
                    System.err.println("Cannot create Akka Streams instrumentation " + name + ": " + e.getCause());
                }
            } catch (NoClassDefFoundError e) {
                // a plugin of another SPI, whose base class this loader does not define
            } catch (ReflectiveOperationException | LinkageError e) {
                System.err.println("Cannot create Akka Streams instrumentation " + name + ": " + e);
            }
        }
        if (plugins.isEmpty()) return new NoAkkaStreamInstrumentation();
        return plugins.size() == 1 ? plugins.get(0) : new AkkaStreamEnsemble(plugins);
    }

    /**
     * A mapAsync stage takes the holder of its next element from its buffer, to push it on.
     */
    public abstract void mapAsyncDequeue(Object holder);

    /**
     * The future of a mapAsyncUnordered element completed with this result.
     */
    public abstract void mapAsyncUnorderedFutureCompleted(Object result);

    /**
     * Thrown by a plugin's constructor to leave that plugin out.
     */
    public static class DisabledException extends RuntimeException {
        public DisabledException(String message) {
            super(message);
        }
    }
}
