/*
 * A shared instance is built on the first call to get and then cached in a volatile field. create
 * turns the comma-separated class names in the system property into plugins. With no usable plugin
 * it returns NoAkkaHttpInstrumentation, with one it returns that plugin itself, and with more it
 * wraps them in AkkaHttpEnsemble.
 */
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.stream.scaladsl.Tcp;
import scala.util.Try;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * What woven Akka HTTP code reports. The single instance is built from the plugins named in the
 * system property cinnamon.instrumentations.
 */
public abstract class AkkaHttpInstrumentation {

    /**
     * The field is volatile so that the unlocked read in get sees a fully constructed instance
     * once it is published.
     */
    private static volatile AkkaHttpInstrumentation instance;

    public static AkkaHttpInstrumentation get() {
        AkkaHttpInstrumentation result = instance;
        if (result == null) {
            synchronized (AkkaHttpInstrumentation.class) {
                // The check is repeated under the lock so that threads racing on the first call
                // build only one instance.
                if (instance == null) {
                    instance = create(System.getProperty("cinnamon.instrumentations"));
                }
                result = instance;
            }
        }
        return result;
    }

    private static AkkaHttpInstrumentation create(String names) {
        List<AkkaHttpInstrumentation> plugins = new ArrayList<>();
        // A missing property yields no names, so the result is the disabled instance. A value such
        // as "a.X, ,b.Y" gives two names: the blank entry is skipped and surrounding spaces are
        // trimmed.
        for (String name : names == null ? new String[0] : names.split(",")) {
            if (name.isBlank()) continue;
            try {
                // Loading with initialization runs the class's static initializers here. This
                // class's own loader must be able to see the plugin.
                Class<?> plugin = Class.forName(name.trim(), true, AkkaHttpInstrumentation.class.getClassLoader());
                // A loaded class that does not extend this type is skipped without any message.
                if (AkkaHttpInstrumentation.class.isAssignableFrom(plugin)) {
                    plugins.add((AkkaHttpInstrumentation) plugin.getDeclaredConstructor().newInstance());
                }
            } catch (InvocationTargetException e) {
                // A DisabledException thrown by a plugin's constructor reaches here wrapped by
                // reflection, and the plugin is left out silently. Any other constructor failure
                // is reported with its cause.
                if (!(e.getCause() instanceof DisabledException)) {
                    System.err.println("Cannot create Akka HTTP instrumentation " + name + ": " + e.getCause());
                }
            } catch (NoClassDefFoundError e) {
                // a plugin of another SPI, whose base class this loader does not define
            } catch (ReflectiveOperationException | LinkageError e) {
                // Unknown classes, classes without a no-argument constructor, and other linkage
                // failures are reported, and loading continues with the next name.
                System.err.println("Cannot create Akka HTTP instrumentation " + name + ": " + e);
            }
        }
        if (plugins.isEmpty()) return new NoAkkaHttpInstrumentation();
        return plugins.size() == 1 ? plugins.get(0) : new AkkaHttpEnsemble(plugins);
    }

    public abstract boolean isEnabled();

    public abstract boolean isPathDirectiveMappingEnabled();

    /**
     * Whatever this returns is the pool context that an ensemble later splits in clientPoolStopped
     * and clientRequestDispatched.
     */
    public abstract Object clientPoolStarted(String host, int port, String name, int uid);

    public abstract void clientPoolStopped(Object poolContext);

    public abstract Object clientRequest(HttpRequest request, String name);

    public abstract Object clientRequestDispatched(HttpRequest request, Object requestContext, Object poolContext);

    /**
     * The returned request replaces the one passed in, so implementations must return a non-null
     * request.
     */
    public abstract HttpRequest clientModifyRequest(HttpRequest request, Object dispatchedContext);

    public abstract Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object dispatchedContext);

    public abstract void clientResponseCompleted(Object responseContext);

    public abstract void serverConnection(Tcp.IncomingConnection connection);

    public abstract void serverRequest(HttpRequest request);

    public abstract void serverRequestEndpointName(HttpRequest request, String name);

    /**
     * Thrown by a plugin's constructor to leave that plugin out.
     */
    public static class DisabledException extends RuntimeException {
        public DisabledException(String message) {
            super(message);
        }
    }
}
