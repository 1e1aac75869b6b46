/*
 * Shows that ClassLoader.defineClass cannot be opened through the first path on this JDK, while
 * Accessible.make(false) gives the Unsafe override variant that can open it. The opened method
 * then defines a class read from a support jar in a fresh class loader.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AccessibleTest {

    @Test
    void opensClassLoaderDefineClassOnThisJdk() throws Exception {
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        // java.lang is not opened to unnamed modules, so the first variant fails with
        // InaccessibleObjectException.
        assertThrows(InaccessibleObjectException.class, () -> Accessible.make(true).setFor(defineClass));

        Accessible accessible = Accessible.make(false);
        assertInstanceOf(Accessible.UsingUnsafeOverride.class, accessible);
        accessible.setFor(defineClass);
        byte[] bytes = JarJar.getResourceAsBytes("play-spi.jar", "play/instrument/ClientContext$.class");
        // An anonymous loader with no parent, so the assertion below proves the class was defined
        // in this loader itself.
        ClassLoader loader = new ClassLoader(null) { };
        // defineClass takes the dotted binary name, while the jar entry uses slashes and a .class
        // suffix.
        Class<?> defined = (Class<?>) defineClass.invoke(loader, "play.instrument.ClientContext$", bytes, 0, bytes.length);
        assertEquals(loader, defined.getClassLoader());
    }
}
