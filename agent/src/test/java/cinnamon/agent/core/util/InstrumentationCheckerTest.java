/*
 * Checks that the instrumentation checker instruments only a class that is present and lacks the
 * marker method, and that the presence check alone only looks for the class. Both read class bytes
 * through Resources built from the test class loader.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentationCheckerTest {

    /**
     * Declares the marker method the checks look for; "cnmHasInstrumentation()Z" is its name plus
     * JVM descriptor, Z meaning a boolean return.
     */
    static final class Instrumented {
        boolean cnmHasInstrumentation() {
            return true;
        }
    }

    private final Resources resources = Resources.of(getClass().getClassLoader());

    private boolean shouldInstrument(String checkClass) {
        return InstrumentationChecker.shouldInstrument("Test", checkClass, "cnmHasInstrumentation()Z", resources, CoreAgent.getLog());
    }

    @Test
    void instrumentsOnlyAPresentClassWithoutTheMarker() {
        // The outer class exists and has no marker, so it is instrumented; the nested class
        // carries the marker, and a missing class cannot be instrumented.
        assertTrue(shouldInstrument("cinnamon/agent/core/util/InstrumentationCheckerTest"));
        assertFalse(shouldInstrument("cinnamon/agent/core/util/InstrumentationCheckerTest$Instrumented"));
        assertFalse(shouldInstrument("no/such/Library"));
        // Presence alone ignores the marker and only says whether the class bytes can be found.
        assertTrue(InstrumentationChecker.checkClassPresence("Test", "cinnamon/agent/core/util/InstrumentationCheckerTest", resources, CoreAgent.getLog()));
        assertFalse(InstrumentationChecker.checkClassPresence("Test", "no/such/Library", resources, CoreAgent.getLog()));
    }
}
