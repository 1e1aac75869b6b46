/*
 * Checks that VersionReader reads a version from the string constant a class assigns to a named
 * static field, and gives empty when the class or the field is missing. The class is read through
 * Resources from the test class loader.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionReaderTest {

    /**
     * Each static field is assigned a string constant, and the reader must pick the one named, not
     * the other.
     */
    static final class LibraryVersion {
        static String current = "1.6.4";
        static String other = "9.9";
    }

    private final Resources resources = Resources.of(getClass().getClassLoader());
    /**
     * Resource path of the nested class, with slashes and the .class suffix, ending in
     * VersionReaderTest$LibraryVersion.class.
     */
    private final String versionClass = LibraryVersion.class.getName().replace('.', '/') + ".class";

    @Test
    void readsTheStringThatTheStaticFieldIsAssigned() {
        assertEquals(Optional.of(new Version("1.6.4")), new VersionReader(versionClass, "current").readFrom(resources));
    }

    @Test
    void isEmptyWithoutTheClassOrTheField() {
        // A class path with no such class, and an existing class without the named field, both
        // give Optional.empty.
        assertEquals(Optional.empty(), new VersionReader("no/such/Version$.class", "current").readFrom(resources));
        assertEquals(Optional.empty(), new VersionReader(versionClass, "missing").readFrom(resources));
    }
}
