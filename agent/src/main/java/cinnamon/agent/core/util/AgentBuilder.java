/*
 * Turns prefix-keyed filters into one installed ClassFileTransformer. Callers register filters
 * with filterStartsWith and then call install, which snapshots them. On each class load, Installed
 * calls every filter whose prefix starts the class name. It appends the matchers that filter
 * returns, keyed by target class name, to a map kept for the JVM's lifetime. It then runs, in
 * order, the matchers stored for the loading class, feeding each Transformer the previous one's
 * Transformation.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects transformer filters under class-name prefixes and installs one ClassFileTransformer for
 * them. The first time a class under a prefix loads, its filter returns the transformations to
 * apply; each is applied when its class loads, the triggering class included.
 */
public final class AgentBuilder {

    /**
     * Named "AgentBuilder"; CoreAgent.getLog makes a console logger at INFO, so the debug lines
     * below show only when that logger's level is lowered.
     */
    private static final Logger LOG = CoreAgent.getLog(AgentBuilder.class.getSimpleName());

    /**
     * A filter can return this when it has nothing to add; Collections.emptyList is immutable, so
     * adding to it throws UnsupportedOperationException.
     */
    public static final List<Mapping<TransformerMatcher>> EMPTY_TRANSFORMER_LIST = Collections.emptyList();

    private final Instrumentation instrumentation;
    /**
     * Kept in registration order; a class matching several prefixes runs each matching filter in
     * that order.
     */
    private final List<Mapping<TransformerFilter>> filters = new ArrayList<>();

    public AgentBuilder(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Returns this so CoreAgent.premain can feed each adder's result to the next adder.
     */
    public AgentBuilder filterStartsWith(String prefix, TransformerFilter filter) {
        filters.add(new Mapping<>(prefix, filter));
        return this;
    }

    /**
     * Every prefix maps to the same filter, so a class name starting with two of them calls the
     * filter twice.
     */
    public AgentBuilder filterStartsWith(List<String> prefixes, TransformerFilter filter) {
        for (String prefix : prefixes) {
            filterStartsWith(prefix, filter);
        }
        return this;
    }

    /**
     * The list is copied, so filters added after install never reach the installed transformer.
     */
    public void install() {
        instrumentation.addTransformer(new Installed(new ArrayList<>(filters)));
        LOG.debug(() -> "Installed " + filters.size() + " transformer filters");
    }

    /**
     * Decides, for the class that first loads under its prefix, which transformations to apply.
     */
    public interface TransformerFilter {
        /**
         * Each returned mapping names the internal class to change, which may be the class now
         * loading, and the matcher to apply to it.
         */
        List<Mapping<TransformerMatcher>> filter(Resources resources, String className);
    }

    /**
     * Changes one class. Its resources are those the transformation sees: the class loader's,
     * possibly with fallbacks.
     */
    public interface Transformer {
        /**
         * Gets the Transformation so far and returns the next one; a thrown exception makes
         * Installed log it and leave the class unchanged.
         */
        Transformation transform(String className, Transformation transformation) throws Exception;

        default Resources resources(Resources resources) {
            return resources;
        }

        /**
         * This transformer first, then the other; resources likewise.
         */
        default Transformer andThen(Transformer other) {
            Transformer first = this;
            return new Transformer() {
                @Override
                public Transformation transform(String className, Transformation transformation) throws Exception {
                    // For a.andThen(b), b transforms the bytes a produced.
                    return other.transform(className, first.transform(className, transformation));
                }

                @Override
                public Resources resources(Resources resources) {
                    // Resources compose in the same order: b adjusts what a returned.
                    return other.resources(first.resources(resources));
                }
            };
        }
    }

    /**
     * The class being woven: its name, its bytes so far and the resources to resolve against.
     */
    public static final class Transformation {
        private final String className;
        private final byte[] bytes;
        private final Resources resources;

        public Transformation(String className, byte[] bytes, Resources resources) {
            this.className = className;
            this.bytes = bytes;
            this.resources = resources;
        }

        public String getClassName() {
            return className;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public Resources getResources() {
            return resources;
        }

        /**
         * Each with method returns a new instance, so a Transformation is never changed in place.
         */
        public Transformation withBytes(byte[] newBytes) {
            return new Transformation(className, newBytes, resources);
        }

        public Transformation withResources(Resources newResources) {
            return new Transformation(className, bytes, newResources);
        }
    }

    public static final class TransformerMatcher {
        private final Transformer transformer;

        public TransformerMatcher(Transformer transformer) {
            this.transformer = transformer;
        }

        public TransformerMatcher copy(Transformer newTransformer) {
            return new TransformerMatcher(newTransformer);
        }

        public Transformer getTransformer() {
            return transformer;
        }
    }

    /**
     * For filters the name is a class-name prefix; for matchers it is the exact internal class
     * name.
     */
    public static final class Mapping<V> {
        public final String name;
        public final V value;

        public Mapping(String name, V value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Collects the transformations of one filter decision, each under the class it changes.
     */
    public interface TransformerBuilder {
        TransformerBuilder transform(String className, Transformer transformer);

        List<Mapping<TransformerMatcher>> getTransformers();

        final class Default implements TransformerBuilder {
            private final List<Mapping<TransformerMatcher>> transformers = new ArrayList<>();

            @Override
            public TransformerBuilder transform(String className, Transformer transformer) {
                transformers.add(new Mapping<>(className, new TransformerMatcher(transformer)));
                return this;
            }

            @Override
            public List<Mapping<TransformerMatcher>> getTransformers() {
                // Returns the live list, so later transform calls still show in it.
                return transformers;
            }
        }
    }

    private static final class Installed implements ClassFileTransformer {
        private final List<Mapping<TransformerFilter>> filters;
        /**
         * Shared by all loads and threads; the copy-on-write lists let one load append matchers
         * while another iterates them.
         */
        private final Map<String, List<TransformerMatcher>> transformers = new ConcurrentHashMap<>();

        Installed(List<Mapping<TransformerFilter>> filters) {
            this.filters = filters;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            // Redefinitions and unnamed classes are skipped; returning null tells the JVM to keep
            // the class bytes as they are.
            if (className == null || classBeingRedefined != null) return null;
            try {
                Resources resources = Resources.of(loader);
                for (Mapping<TransformerFilter> filter : filters) {
                    if (className.startsWith(filter.name)) {
                        for (Mapping<TransformerMatcher> mapping : filter.value.filter(resources, className)) {
                            // Matchers are appended on every matching load and never removed.
                            transformers.computeIfAbsent(mapping.name, name -> new CopyOnWriteArrayList<>()).add(mapping.value);
                        }
                    }
                }
                // Read after the filters run, so a class that triggers a filter also gets the
                // transformations that filter just registered for it.
                List<TransformerMatcher> matchers = transformers.get(className);
                if (matchers == null) return null;
                Transformation transformation = new Transformation(className, classfileBuffer, resources);
                for (TransformerMatcher matcher : matchers) {
                    Transformer transformer = matcher.getTransformer();
                    // Each transformer derives its resources from the loader's base resources, not
                    // from the previous transformer's, while the bytes chain through.
                    transformation = transformer.transform(className, transformation.withResources(transformer.resources(resources)));
                }
                LOG.debug(() -> "Transformed " + className);
                return transformation.getBytes();
            } catch (Throwable e) {
                LOG.error("Failed to transform " + className, e);
                return null;
            }
        }
    }
}
