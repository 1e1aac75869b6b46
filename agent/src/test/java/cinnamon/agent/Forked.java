/*
 * Runs a command as a child process and collects everything it prints, standard error merged into
 * standard output, on a background reader thread. The reader appends each line to a list under
 * that list's monitor and wakes all waiters, so awaitLine can block until a matching line shows up
 * and output can take a snapshot at any time. exitCode waits for the process and then for the
 * reader, so output read after it holds every line. The java factory puts the current JVM's java
 * launcher in front of the given arguments.
 */
package cinnamon.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A JVM started by a test: its output lines, collected as they come.
 */
public final class Forked {

    public static final String AGENT_JAR = System.getProperty("agent.jar", "target/cinnamon-agent.jar");
    /**
     * Launcher of the JVM running the tests, so forked JVMs are the same Java version as the test
     * run.
     */
    public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    private final Process process;
    /**
     * Shared between the reader thread and callers; every access holds this list's monitor, which
     * is also what awaitLine waits on.
     */
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;

    public Forked(String... command) throws IOException {
        // Merging standard error matters because log lines may go there; with one stream, all
        // lines land in a single list in the order they were read.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes every thread in awaitLine so it can rescan the list for its text.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.start();
    }

    public static Forked java(String... arguments) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(JAVA);
        command.addAll(Arrays.asList(arguments));
        return new Forked(command.toArray(new String[0]));
    }

    public long pid() {
        return process.pid();
    }

    public OutputStream input() {
        return process.getOutputStream();
    }

    /**
     * Waits for a line containing the text, and tells whether one came.
     */
    public boolean awaitLine(String text, long seconds) throws InterruptedException {
        // Deadline is fixed once, so wakeups for lines that do not match never extend the total
        // wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (lines) {
            // Scans the whole list each time, so a line that arrived before the call still counts.
            while (lines.stream().noneMatch(line -> line.contains(text))) {
                // Truncation to milliseconds matters: with 0.4 ms left this gives 0, and since
                // wait(0) would wait without limit, the check below returns false instead.
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return false;
                lines.wait(left);
            }
            return true;
        }
    }

    /**
     * Waits for the process to end and returns its exit code.
     */
    public int exitCode(long seconds) throws InterruptedException {
        // On timeout the process is killed and the exception carries its output so far.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("Still running after " + seconds + "s:\n" + output());
        }
        // Joining the reader ensures the stream is drained, so output() after this holds every
        // line up to the end.
        reader.join();
        return process.exitValue();
    }

    public String output() {
        synchronized (lines) {
            // Lines are joined without a trailing newline, which lets callers test the last line
            // with endsWith.
            return String.join("\n", lines);
        }
    }
}
