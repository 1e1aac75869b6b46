/*
 * Holds the one Alpakka Kafka instrumentation, built on the first get from the comma-separated
 * class names in the cinnamon.instrumentations property. Each name is loaded and, if the class
 * extends this one, built through its no-argument constructor; failures are printed to standard
 * error and skipped. No plugin gives NoAlpakkaKafkaInstrumentation, one gives that plugin itself,
 * and several give an AlpakkaKafkaEnsemble.
 */
package cinnamon.instrument.alpakka.kafka;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * What woven Alpakka Kafka code reports to. The single instance is built from the plugins named
 * in the system property cinnamon.instrumentations.
 */
public abstract class AlpakkaKafkaInstrumentation {

    private static volatile AlpakkaKafkaInstrumentation instance;

    public static AlpakkaKafkaInstrumentation get() {
        AlpakkaKafkaInstrumentation result = instance;
        // Double-checked locking: the volatile read skips the lock once the instance is set, and
        // the re-check under the lock makes create run at most once when threads race.
        if (result == null) {
            synchronized (AlpakkaKafkaInstrumentation.class) {
                if (instance == null) {
                    instance = create(System.getProperty("cinnamon.instrumentations"));
                }
                result = instance;
            }
        }
        return result;
    }

    private static AlpakkaKafkaInstrumentation create(String names) {
        List<AlpakkaKafkaInstrumentation> plugins = new ArrayList<>();
        // A missing property gives no plugins; for example "a.X, ,b.Y" yields the classes a.X and
        // b.Y, because the blank entry is skipped and each name is trimmed before loading.
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (name.isBlank()) continue;
            try {
                Class<?> plugin = Class.forName(name.trim(), true, AlpakkaKafkaInstrumentation.class.getClassLoader());
                // A class of another SPI named in the same property fails this check and is
                // skipped without a message.
                if (AlpakkaKafkaInstrumentation.class.isAssignableFrom(plugin)) {
                    plugins.add((AlpakkaKafkaInstrumentation) plugin.getDeclaredConstructor().newInstance());
                }
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof DisabledException)) {
                    System.err.println("Cannot create Alpakka Kafka instrumentation " + name + ": " + e.getCause());
                }
            } catch (NoClassDefFoundError e) {
                // a plugin of another SPI, whose base class this loader does not define
            } catch (ReflectiveOperationException | LinkageError e) {
                System.err.println("Cannot create Alpakka Kafka instrumentation " + name + ": " + e);
            }
        }
        if (plugins.isEmpty()) return new NoAlpakkaKafkaInstrumentation();
        return plugins.size() == 1 ? plugins.get(0) : new AlpakkaKafkaEnsemble(plugins);
    }

    /**
     * Thrown by a plugin's constructor to leave that plugin out.
     */
    public static class DisabledException extends RuntimeException {
        public DisabledException(String message) {
            super(message);
        }
    }
}
