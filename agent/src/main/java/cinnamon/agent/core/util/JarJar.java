/*
 * Extracts jars bundled as resources under agent-jars/ on the system class path into a temporary
 * directory. It serves them as files or JarFiles, or reads entries from them. Every static entry
 * point goes through the single instance's synchronized loadFile, which copies a file only when
 * its target is not yet present and marks the copy for deletion at exit. getResourceAndApply opens
 * the extracted archive, looks up one entry and hands it to a callback, which the stream, path and
 * bytes helpers supply. getClassesStartingWith scans entry names instead. Caught I/O failures are
 * logged and yield null or an empty list.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarJar {
    private static final Logger LOG = CoreAgent.getLog(JarJar.class.getSimpleName());
    /**
     * Created during class initialisation, so the temporary directory exists before the first
     * lookup.
     */
    private static JarJar INSTANCE = new JarJar("agent-jars/");
    private final String basePath;
    private final Path tempDirectory;

    public static File load(String fileName) {
        return INSTANCE.loadFile(fileName);
    }

    public static JarFile loadJar(String fileName) {
        try {
            return new JarFile(INSTANCE.loadFile(fileName));
        } catch (IOException e) {
            LOG.error("Cannot create JarFile for file name: " + fileName);
            return null;
        }
    }

    public static InputStream getResourceAsStream(String fileName, String resource) {
        // The whole entry is read into memory so the returned stream stays usable after
        // getResourceAndApply closes the ZipFile.
        return getResourceAndApply(fileName, resource, (file, zipEntry) -> new ByteArrayInputStream(file.getInputStream(zipEntry).readAllBytes()));
    }

    public static String getResourcePath(String fileName, String resource) {
        // Joins the archive path and entry name with '!', for example <temp dir>/x.jar!a/b.txt.
        return getResourceAndApply(fileName, resource, (file, zipEntry) -> file.getName() + "!" + zipEntry.getName());
    }

    public static byte[] getResourceAsBytes(String fileName, String resource) {
        return getResourceAndApply(fileName, resource, (file, zipEntry) -> {
            // The buffer is sized from the entry's recorded size, and readFully throws
            // EOFException if fewer bytes arrive; that is an IOException, so the caller logs it
            // and returns null.
            byte[] result = new byte[(int) zipEntry.getSize()];
            DataInputStream stream = new DataInputStream(file.getInputStream(zipEntry));
            stream.readFully(result);
            stream.close();
            return result;
        });
    }

    public static List<String> getClassesStartingWith(String fileName, String startingTerm) {
        File jarFile = INSTANCE.loadFile(fileName);
        LinkedList<String> list = new LinkedList<>();
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith(startingTerm)) {
                    // A name such as a/b/C.class becomes a/b/C, keeping its slashes; entries
                    // without .class after the first character are skipped.
                    int classIndex = name.lastIndexOf(".class");
                    if (classIndex > 0) {
                        String className = name.substring(0, classIndex);
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Getting class " + className);
                        }
                        list.add(className);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to find entries starting with " + startingTerm + " from " + fileName, e);
        }

        return list;
    }

    /**
     * The result stays null when the entry is missing or an IOException is caught. fn runs while
     * the ZipFile is still open, so what it returns must not need the file afterwards.
     */
    public static <R> R getResourceAndApply(String fileName, String resource, PossiblyThrowingBiFunction<ZipFile, ZipEntry, R> fn) {
        File jarFile = INSTANCE.loadFile(fileName);
        R result = null;
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            ZipEntry zipEntry = zipFile.getEntry(resource);
            if (zipEntry == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to find zipEntry " + resource + " in " + jarFile.getAbsolutePath());
                    if (LOG.isTraceEnabled()) {
                        // At trace level every entry name is listed, showing which names the
                        // archive does hold.
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        if (!entries.hasMoreElements()) {
                            LOG.trace("No entries found for " + zipFile.getName());
                        }
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            LOG.trace("Existing entry " + entry.getName());
                        }
                    }
                }
            } else {
                result = fn.apply(zipFile, zipEntry);
            }
        } catch (IOException e) {
            LOG.error("Failed to load resource " + resource + " from " + fileName, e);
        }

        return result;
    }

    /**
     * A failure to create the temporary directory is only logged, leaving tempDirectory null.
     */
    private JarJar(String basePath) {
        this.basePath = basePath;
        Path temp = null;
        try {
            temp = Files.createTempDirectory("cinnamon");
        } catch (IOException e) {
            LOG.error("Failed to create temporary directory", e);
        }
        tempDirectory = temp;
        if (tempDirectory != null) {
            // deleteOnExit removes a directory only if it is empty; files registered later in
            // loadFile are deleted first, because deletion runs in reverse order of registration.
            tempDirectory.toFile().deleteOnExit();
        }
    }

    /**
     * Synchronized so that two threads cannot both find the file missing and copy it at the same
     * time.
     */
    public synchronized File loadFile(String fileName) {
        String fullFileName = basePath + fileName;
        File result = null;
        // For example, loadFile("x.jar") reads agent-jars/x.jar from the system class loader and
        // writes it to x.jar inside the temporary directory.
        try (InputStream resource = ClassLoader.getSystemClassLoader().getResourceAsStream(fullFileName)) {
            Path outputPath = tempDirectory.resolve(fileName);
            result = outputPath.toFile();
            if (!result.exists()) {
                // Files.copy fails if the resource was not found or the target already exists; the
                // catch below handles both cases.
                Files.copy(resource, outputPath);
                result.deleteOnExit();
            }
        } catch (Exception e) {
            LOG.error("Failed Loading file " + fullFileName, e);
            // Later calls would reuse a partly written copy.
            if (result != null) {
                result.delete();
            }
        }

        return result;
    }

    /**
     * Lets callbacks throw IOException, which getResourceAndApply catches and logs.
     */
    private interface PossiblyThrowingBiFunction<T, U, R> {
        R apply(T t, U u) throws IOException;
    }
}
