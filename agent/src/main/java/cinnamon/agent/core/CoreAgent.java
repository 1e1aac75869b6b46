package cinnamon.agent.core;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Level;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.logging.simple.SimpleLogger;
import cinnamon.shaded.logging.util.PropertiesUtil;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs the transformer filters that the delegate's adders register, and records the version
 * of every module the agent finds.
 */
public final class CoreAgent {

    private static final PropertiesUtil LOG_PROPERTIES = new PropertiesUtil(System.getProperties());
    private static final Logger LOG = getLog("Cinnamon");

    private static final Map<String, String> moduleVersions = new ConcurrentHashMap<>();

    private CoreAgent() {
    }

    public static void premain(final String agentArgs, final Instrumentation instrumentation, final AgentDelegate delegate) {
        LOG.info(delegate.infoGreetingMessage());
        AgentBuilder builder = new AgentBuilder(instrumentation);
        for (TransformerFilterAdder adder : delegate.getTransformerFilterAdders()) {
            builder = adder.addTransformerFilters(builder);
        }
        builder.install();
    }

    public static void main(final String[] args, final AgentDelegate delegate) {
        System.out.println(delegate.infoGreetingMessage());
    }

    public static void addModuleVersion(final String name, final String version) {
        moduleVersions.put(name, version);
        LOG.debug(() -> "Recorded module " + name + " version " + version);
    }

    /**
     * Records the version under the tag and logs it under the verbose name, e.g. "Akka HTTP version
     * 10.2.10".
     */
    public static void addModuleVersionAndLog(final String verboseName, final String tag, final Version version) {
        addModuleVersion(tag, version.toString());
        LOG.info(verboseName + " version " + version);
    }

    public static Logger getLog() {
        return LOG;
    }

    /**
     * A console logger at INFO; the level of one logger can be set with the system property
     * cinnamon.shaded.logging.simplelog.NAME.level.
     */
    public static Logger getLog(final String name) {
        return new SimpleLogger(name, Level.INFO, true, false, false, false, null, null, LOG_PROPERTIES, System.out);
    }
}
