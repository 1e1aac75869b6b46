/*
 * Forks a JVM whose class path starts with a directory holding a manifest that cannot be parsed,
 * then builds ManifestInfo there. One case sets a retry limit and checks the attempt count and
 * that the program still finishes; the other sets exit on failure and checks the JVM stops before
 * finishing.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.Forked;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading an unreadable manifest, in a JVM whose class path starts with one.
 */
class ManifestInfoTest {

    public static final class Reader {
        public static void main(String[] args) {
            // Only constructing ManifestInfo is needed; "read" printed afterwards proves the
            // constructor returned.
            new ManifestInfo("com.typesafe.akka");
            System.out.println("read");
        }
    }

    private Forked read(Path broken, String setting) throws Exception {
        // A fresh temporary directory per test gets a META-INF/MANIFEST.MF whose text is not a
        // valid manifest.
        Files.createDirectories(broken.resolve("META-INF"));
        Files.writeString(broken.resolve("META-INF/MANIFEST.MF"), "not a manifest\n");
        // The broken directory comes first on the class path, ahead of the test's own class path,
        // so it is read before other manifests.
        return Forked.java(setting, "-cp", broken + File.pathSeparator + System.getProperty("java.class.path"), Reader.class.getName());
    }

    @Test
    void retriesAsOftenAsSetThenGivesUpOnThatManifest(@TempDir Path broken) throws Exception {
        // With three attempts allowed, the log must show attempt 3 and no attempt 4, then the
        // final failure and rethrow, and the program still prints "read" and exits with 0.
        Forked reader = read(broken, "-Dcinnamon.manifest.max.attempts=3");
        assertEquals(0, reader.exitCode(60), reader.output());
        String output = reader.output();
        assertTrue(output.contains("Current attempt: 3"), output);
        assertFalse(output.contains("Current attempt: 4"), output);
        assertTrue(output.contains("Failed final attempt") && output.contains("Rethrowing"), output);
        assertTrue(output.contains("Could not read manifest information") && output.endsWith("read"), output);
    }

    @Test
    void exitsTheJvmWhenSetTo(@TempDir Path broken) throws Exception {
        // With exit on failure set, the JVM exits with code 255 after the first attempt, before
        // "read" is printed.
        Forked reader = read(broken, "-Dcinnamon.manifest.jvm-exit-on-failure=true");
        assertEquals(255, reader.exitCode(60), reader.output());
        assertTrue(reader.output().contains("Current attempt: 1") && !reader.output().endsWith("read"), reader.output());
    }
}
