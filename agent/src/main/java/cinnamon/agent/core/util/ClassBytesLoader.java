package cinnamon.agent.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads class bytes and resources from support jars under agent-jars/, in the order given, and
 * only when asked.
 */
public class ClassBytesLoader {

    private final String[] jarNames;

    public ClassBytesLoader(String... jarNames) {
        this.jarNames = jarNames;
    }

    /**
     * The bytes of the class with this internal name, or null when no jar holds it.
     */
    public byte[] getClassBytes(String className) {
        return getResourceBytes(className + ".class");
    }

    public byte[] getResourceBytes(String resource) {
        for (String jarName : carriedJars()) {
            byte[] bytes = JarJar.getResourceAsBytes(jarName, resource);
            if (bytes != null) return bytes;
        }
        return null;
    }

    public String getResourcePath(String resource) {
        for (String jarName : carriedJars()) {
            String path = JarJar.getResourcePath(jarName, resource);
            if (path != null) return path;
        }
        return null;
    }

    /**
     * The internal names of the classes in these jars that start with the prefix.
     */
    public List<String> getClassesStartingWith(String prefix) {
        List<String> classes = new ArrayList<>();
        for (String jarName : carriedJars()) {
            classes.addAll(JarJar.getClassesStartingWith(jarName, prefix));
        }
        return classes;
    }

    /**
     * The jars that the agent carries; a selection may also name jars that it does not carry.
     */
    private List<String> carriedJars() {
        List<String> carried = new ArrayList<>();
        for (String jarName : jarNames) {
            if (ClassLoader.getSystemClassLoader().getResource("agent-jars/" + jarName) != null) carried.add(jarName);
        }
        return carried;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(jarNames);
    }
}
