/*
 * Checks that a support jar bundled with the agent is extracted to a file, that loading it twice
 * gives the same file, and that entries can be read by name, path and prefix. It ends by showing
 * the jar is not left open by this process, counting descriptors under /proc, so that part only
 * works on Linux.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarJarTest {

    /**
     * The four bytes every class file starts with, used to check that real class bytes came back.
     */
    private static final byte[] CLASS_MAGIC = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};

    /**
     * How many of this process's file descriptors point at the file (Linux).
     */
    private static long openHandles(File file) throws IOException {
        // Real path resolves symlinks in the temporary directory, so it can match the targets of
        // the descriptor links exactly.
        Path target = file.toPath().toRealPath();
        // Each entry in /proc/self/fd is a symbolic link to whatever that open descriptor refers
        // to.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; such entries
                    // are not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void extractsASupportJarOnceAndReadsItsEntries() throws IOException {
        File jar = JarJar.load("play-spi.jar");
        // The extracted file lives in a directory whose name starts with "cinnamon".
        assertTrue(jar.isFile() && jar.getParentFile().getName().startsWith("cinnamon"), jar.toString());
        // A second load must give the same file, not a fresh extraction.
        assertEquals(jar, JarJar.load("play-spi.jar"));

        byte[] bytes = JarJar.getResourceAsBytes("play-spi.jar", "play/instrument/ClientContext.class");
        assertArrayEquals(CLASS_MAGIC, Arrays.copyOf(bytes, 4));
        // An entry missing from the jar gives null rather than an exception.
        assertNull(JarJar.getResourceAsBytes("play-spi.jar", "play/instrument/Missing.class"));
        // A resource path is the jar file path, "!", then the entry; removing the parent directory
        // leaves play-spi.jar!play/instrument/ClientContext.class.
        assertEquals(jar.getName() + "!play/instrument/ClientContext.class",
                JarJar.getResourcePath("play-spi.jar", "play/instrument/ClientContext.class").replace(jar.getParent() + File.separator, ""));
        // Prefix matching returns class names without the .class suffix and includes
        // ClientContext$; sorting is applied because the returned order is not relied on.
        assertEquals(Arrays.asList("play/instrument/ClientContext", "play/instrument/ClientContext$"),
                JarJar.getClassesStartingWith("play-spi.jar", "play/instrument/ClientContext").stream().sorted().toList());
        // After all the reads above, no descriptor of this process may still point at the jar.
        assertEquals(0, openHandles(jar));
    }
}
