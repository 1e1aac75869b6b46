/*
 * Two implementations answer lookups: one through a class loader, one through a ClassBytesLoader
 * over the agent's jars, and fallbackTo chains them so that a lookup tries one source and then the
 * other. Only the loader-backed kind can define classes; it calls ClassLoader.defineClass
 * reflectively through a Method that is looked up once and cached in a static field shared by all
 * instances. With a null loader, lookups go through the system class loader's getResource and
 * addClass refuses to define anything.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Class and resource lookup in one place: a class loader, the agent's support jars, or one of
 * them falling back to another. Resource names are paths such as "akka/Version$.class".
 */
public abstract class Resources {

    private static final Logger LOG = CoreAgent.getLog(Resources.class.getSimpleName());

    /**
     * Set lazily by defineClassMethod; volatile so another thread reading it sees a Method whose
     * accessibility is already set. Racing threads may each look it up, and each stores the same
     * ClassLoader method.
     */
    private static volatile Method defineClass;

    /**
     * The resources of a class loader; null stands for the bootstrap loader.
     */
    public static Resources of(ClassLoader loader) {
        return new LoaderResources(loader);
    }

    public static Resources in(ClassBytesLoader loader) {
        return new JarResources(loader);
    }

    /**
     * The bytes of the resource, or null when there is no such resource.
     */
    public abstract byte[] getBytes(String resource);

    /**
     * Where the resource comes from, e.g. "jar:file:/lib/lagom-api_2.13-1.6.4.jar!/a/B.class", or
     * null when there is no such resource.
     */
    public abstract String getResourcePath(String resource);

    /**
     * Defines the class, given by its internal name, where these resources come from.
     */
    public abstract void addClass(String className, byte[] bytes);

    /**
     * Lookups ask the primary first and use the fallback only when the primary returns null, so a
     * resource present in both comes from the primary. For example,
     * Resources.of(loader).fallbackTo(Resources.in(jars)) reads from the loader, then from the
     * jars. addClass goes only to the primary; the fallback never defines classes.
     */
    public Resources fallbackTo(Resources fallback) {
        // Captured here because inside the anonymous class below, this would refer to the new
        // object, not the primary.
        Resources primary = this;
        return new Resources() {
            @Override
            public byte[] getBytes(String resource) {
                byte[] bytes = primary.getBytes(resource);
                return bytes != null ? bytes : fallback.getBytes(resource);
            }

            @Override
            public String getResourcePath(String resource) {
                String path = primary.getResourcePath(resource);
                return path != null ? path : fallback.getResourcePath(resource);
            }

            @Override
            public void addClass(String className, byte[] bytes) {
                primary.addClass(className, bytes);
            }

            @Override
            public String toString() {
                return primary + " then " + fallback;
            }
        };
    }

    private static final class LoaderResources extends Resources {
        private final ClassLoader loader;

        LoaderResources(ClassLoader loader) {
            this.loader = loader;
        }

        private URL find(String resource) {
            return loader != null ? loader.getResource(resource) : ClassLoader.getSystemClassLoader().getResource(resource);
        }

        @Override
        public byte[] getBytes(String resource) {
            URL url = find(resource);
            // A missing resource and an unreadable one both give null, so callers treat a read
            // failure as absence.
            if (url == null) return null;
            try (InputStream input = url.openStream()) {
                return input.readAllBytes();
            } catch (IOException e) {
                LOG.debug(() -> "Cannot read " + url, e);
                return null;
            }
        }

        @Override
        public String getResourcePath(String resource) {
            URL url = find(resource);
            return url != null ? url.toString() : null;
        }

        @Override
        public void addClass(String className, byte[] bytes) {
            // defineClass is an instance method of a loader, so there is nothing to call it on
            // when the loader is null.
            if (bytes == null || loader == null) {
                LOG.warn("Cannot define " + className + (bytes == null ? ": no class bytes" : " in the bootstrap class loader"));
                return;
            }
            try {
                // Internal names use slashes, but defineClass expects dots, so "a/B" becomes
                // "a.B".
                defineClassMethod().invoke(loader, className.replace('/', '.'), bytes, 0, bytes.length);
                LOG.debug(() -> "Defined " + className + " in " + loader);
            } catch (InvocationTargetException e) {
                // The exact-class test treats only a plain LinkageError as a duplicate; subclasses
                // such as ClassFormatError are logged as warnings instead.
                if (e.getCause().getClass() == LinkageError.class) {
                    // a duplicate definition: an earlier decision defined it in this loader
                    LOG.debug(() -> "Not defining " + className + " again: " + e.getCause());
                } else {
                    LOG.warn("Cannot define " + className + " in " + loader, e.getCause());
                }
            } catch (IllegalAccessException e) {
                LOG.warn("Cannot define " + className + " in " + loader, e);
            }
        }

        @Override
        public String toString() {
            return "Resources of " + loader;
        }
    }

    private static Method defineClassMethod() {
        if (defineClass == null) {
            try {
                Method method = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                // The Method is stored only after it is made accessible, so a failure here leaves
                // the cache empty and the next call tries again.
                Accessible.make(false).setFor(method);
                defineClass = method;
            } catch (NoSuchMethodException e) {
                // Not caught in addClass, so this exception reaches the caller of addClass.
                throw new IllegalStateException(e);
            }
        }
        return defineClass;
    }

    private static final class JarResources extends Resources {
        private final ClassBytesLoader loader;

        JarResources(ClassBytesLoader loader) {
            this.loader = loader;
        }

        @Override
        public byte[] getBytes(String resource) {
            return loader.getResourceBytes(resource);
        }

        @Override
        public String getResourcePath(String resource) {
            return loader.getResourcePath(resource);
        }

        @Override
        public void addClass(String className, byte[] bytes) {
            // A fallback chain with this as its primary throws here too, since the chain's
            // addClass goes only to the primary.
            throw new UnsupportedOperationException("Cannot define " + className + " in " + loader);
        }

        @Override
        public String toString() {
            return "Resources in " + loader;
        }
    }
}
