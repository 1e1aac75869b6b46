/*
 * Forks separate JVMs with the packaged agent jar and checks what each way of starting the agent
 * prints: running the jar directly, starting with -javaagent, and loading it later into a running
 * JVM with jcmd. The nested Application program is the workload in the two agent runs; with an
 * argument it blocks on its input, so the jcmd test can attach while it is still alive and then
 * release it. Forked supplies the process handling, and every assertion passes the forked output
 * as its message so a failure shows the child's log.
 */
package cinnamon.agent;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's three starts, each in a JVM of its own with the packaged agent jar.
 */
class AgentStartTest {

    /**
     * Compiled test classes directory used as the child's class path, so the child can run
     * Application; it defaults to the Maven layout when the build sets no property.
     */
    private static final String TEST_CLASSES = System.getProperty("test.classes", "target/test-classes");
    /**
     * Format for a system property that lowers one named logger to DEBUG; for example
     * String.format(DEBUG, "Cinnamon") gives
     * -Dcinnamon.shaded.logging.simplelog.Cinnamon.level=DEBUG.
     */
    private static final String DEBUG = "-Dcinnamon.shaded.logging.simplelog.%s.level=DEBUG";
    // one per filterStartsWith prefix that Agent's adders register on Java 17
    private static final String ALL_FILTERS = "Installed 27 transformer filters";

    /**
     * A program that, given an argument, waits for a line on its input before it ends; it loads
     * CompletableFuture first and uses its nested classes last.
     */
    public static final class Application {
        public static void main(String[] args) throws Exception {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            System.out.println("started");
            // Only when an argument is given does this block, reading one byte of standard input;
            // the attach test relies on this pause to load the agent before main goes on.
            if (args.length > 0) System.in.read();
            future.complete(1);
            // The completed value 1 goes through an async step that adds one, so a normal run
            // prints "ended 2" as its last line, which the tests check with endsWith.
            System.out.println("ended " + future.thenApplyAsync(value -> value + 1).join());
        }
    }

    @Test
    void mainPrintsTheAgentVersion() throws Exception {
        // No agent flag here: the jar is run as a program, and the whole output must be exactly
        // the version line, so any extra log line would fail the test.
        Forked jar = Forked.java("-jar", Forked.AGENT_JAR);
        assertEquals(0, jar.exitCode(30));
        assertEquals("Agent version 2.17.2", jar.output());
    }

    @Test
    void premainGreetsRecordsItsVersionAndInstallsEveryFilter() throws Exception {
        // Both the Cinnamon and AgentBuilder loggers run at DEBUG so their lines reach the output
        // checked below.
        Forked application = Forked.java("-javaagent:" + Forked.AGENT_JAR,
                String.format(DEBUG, "Cinnamon"), String.format(DEBUG, "AgentBuilder"),
                "-cp", TEST_CLASSES, Application.class.getName());
        assertEquals(0, application.exitCode(30), application.output());
        String output = application.output();
        assertTrue(output.contains("INFO Cinnamon Agent version 2.17.2"), output);
        assertTrue(output.contains("Recorded module agent version 2.17.2"), output);
        assertTrue(output.contains(ALL_FILTERS), output);
        assertTrue(output.endsWith("ended 2"), output);
    }

    @Test
    void attachingWithJcmdGreetsAndInstallsEveryFilterWithoutRecordingTheAgentVersion() throws Exception {
        // Starts without the agent and with the "wait" argument, so Application prints "started"
        // and then blocks on its input.
        Forked application = Forked.java(String.format(DEBUG, "Cinnamon"), String.format(DEBUG, "AgentBuilder"),
                "-cp", TEST_CLASSES, Application.class.getName(), "wait");
        // Attaching only makes sense once the target is running and blocked, so the test waits for
        // its first line before calling jcmd.
        assertTrue(application.awaitLine("started", 30), application.output());
        String jcmd = System.getProperty("java.home") + "/bin/jcmd";
        Forked attach = new Forked(jcmd, Long.toString(application.pid()), "JVMTI.agent_load",
                new java.io.File(Forked.AGENT_JAR).getAbsolutePath());
        // jcmd ending with exit code 0 only says the load command finished; the line about
        // installed filters is awaited in the target's own output next.
        assertEquals(0, attach.exitCode(60), attach.output());
        assertTrue(application.awaitLine(ALL_FILTERS, 30), application.output());
        // The line sent here ends System.in.read in Application, letting it complete the future
        // and exit.
        application.input().write("go\n".getBytes(StandardCharsets.UTF_8));
        application.input().flush();
        assertEquals(0, application.exitCode(30), application.output());
        String output = application.output();
        assertTrue(output.contains("INFO Cinnamon Agent version 2.17.2"), output);
        // The attached start must not log the module version record, unlike the -javaagent start
        // above.
        assertFalse(output.contains("Recorded module agent"), output);
        assertTrue(output.endsWith("ended 2"), output);
    }
}
