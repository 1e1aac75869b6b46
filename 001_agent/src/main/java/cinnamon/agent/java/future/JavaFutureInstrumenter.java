package cinnamon.agent.java.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.java.JavaVersions;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.util.jar.JarFile;

/**
 * Java 17's CompletableFuture instrumentation: puts the Java future SPI on the boot class path,
 * next to the JDK class that calls it.
 */
public final class JavaFutureInstrumenter {

    private static final Logger LOG = CoreAgent.getLog(JavaFutureInstrumenter.class.getSimpleName());

    static final String JAVA_FUTURE_JAR = "java-future-17-spi.jar";

    public static final TransformerFilterAdder instance = builder -> {
        Version javaVersion = Version.ofJava(System.getProperty("java.version"));
        if (javaVersion.compareTo(JavaVersions.JAVA_17) < 0 || javaVersion.compareTo(JavaVersions.JAVA_18) >= 0) {
            LOG.debug(() -> "Not instrumenting Java futures on Java " + javaVersion);
            return builder;
        }
        JarFile jar = JarJar.loadJar(JAVA_FUTURE_JAR);
        if (jar != null) {
            builder.getInstrumentation().appendToBootstrapClassLoaderSearch(jar);
        }
        return builder;
    };

    private JavaFutureInstrumenter() {
    }
}
