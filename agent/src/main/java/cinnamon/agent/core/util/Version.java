package cinnamon.agent.core.util;

import java.util.Arrays;

/**
 * A dotted version such as 2.6.20, ordered part by part; a missing part counts as 0, so 2.6 equals
 * 2.6.0. A part counts its leading digits only, so 2.6.0-M1 orders as 2.6.0.
 */
public final class Version implements Comparable<Version> {

    private final String version;
    private final int[] parts;

    public Version(String version) {
        this.version = version;
        String[] strings = version.trim().split("\\.");
        int[] numbers = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            int end = 0;
            while (end < strings[i].length() && Character.isDigit(strings[i].charAt(end))) end++;
            numbers[i] = end == 0 ? 0 : Integer.parseInt(strings[i].substring(0, end));
        }
        int length = numbers.length;
        while (length > 0 && numbers[length - 1] == 0) length--;
        this.parts = Arrays.copyOf(numbers, length);
    }

    /**
     * A Java version string, old style (1.8.0_40 is 8.0.40) or new (17.0.15+6 is 17.0.15).
     */
    public static Version ofJava(String javaVersion) {
        String plain = javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion;
        return new Version(plain.replace('_', '.').split("[-+]")[0]);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int difference = Integer.compare(part(i), other.part(i));
            if (difference != 0) return difference;
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return version;
    }
}
