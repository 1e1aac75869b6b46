/*
 * Checks how Version orders and compares versions, and how Version.ofJava reads both old 1.x and
 * newer Java version strings.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void ordersPartByPartWithMissingPartsAsZero() {
        // A missing part counts as zero: 2.6 is 2.6.0, and 0 < 1 in the third part.
        assertTrue(new Version("2.6").compareTo(new Version("2.6.1")) < 0);
        // Parts are compared as numbers, so 9 < 20 although "9" sorts after "20" as text.
        assertTrue(new Version("2.6.9").compareTo(new Version("2.6.20")) < 0);
        // The first part decides: 10 > 2, whatever follows.
        assertTrue(new Version("10.2.10").compareTo(new Version("2.13.8")) > 0);
        // Equality and hashCode follow the same rule, so 2.6 and 2.6.0 are equal and hash alike.
        assertEquals(new Version("2.6"), new Version("2.6.0"));
        assertEquals(new Version("2.6").hashCode(), new Version("2.6.0").hashCode());
        // A suffix such as -M1 plays no part in comparing, but toString keeps the text as given.
        assertEquals(0, new Version("2.6.0-M1").compareTo(new Version("2.6")));
        assertEquals("2.6.0-M1", new Version("2.6.0-M1").toString());
    }

    @Test
    void readsOldAndNewJavaVersionStrings() {
        // An old-style string with an update number after the underscore ranks above plain 1.8 and
        // below 9.
        Version java8u40 = Version.ofJava("1.8.0_40");
        assertTrue(Version.ofJava("1.8").compareTo(java8u40) < 0);
        assertTrue(java8u40.compareTo(Version.ofJava("9")) < 0);
        // A build suffix after + ranks 17.0.15+6 above 17, and an -ea suffix on 18 still ranks
        // above both.
        Version java17 = Version.ofJava("17.0.15+6");
        assertTrue(java17.compareTo(Version.ofJava("17")) > 0);
        assertTrue(java17.compareTo(Version.ofJava("18-ea")) < 0);
    }
}
