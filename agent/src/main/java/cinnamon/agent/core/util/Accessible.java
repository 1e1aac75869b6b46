/*
 * Grants reflective access to a Method by one of two strategies chosen at runtime. One calls
 * setAccessible directly. The other, used when java.lang.Module exists and direct is false, writes
 * true into the override field of AccessibleObject through sun.misc.Unsafe. That strategy finds
 * the field's offset once, in its constructor, and reuses it for every setFor call. When
 * reflection hides the field, copyClass uses ASM to build a renamed copy of AccessibleObject with
 * every method dropped, defines it through a one-class loader, and takes the offset from the
 * copy's field.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * This interface encapsulates access to transform accessibility
 * of a member.
 */
public interface Accessible {

    /**
     * Sets the accessible flag on a method.
     * @param method the method
     */
    void setFor(Method method);
    
    /**
     * Creates an appropriate accessor instance.
     * If Java 9 is detected, the Accessible instance will utilise Unsafe,
     * in order to transform the accessible flag on a Method. Otherwise,
     * a direct approach is reasonable.
     *
     * @param direct if the member's accessible flag should be transformed
     *               directly.
     * @return the Accessible instance
     */
    static Accessible make(boolean direct) {
        // A true direct skips the Module probe and always yields the setAccessible strategy.
        if (direct) {
            return new Direct();
        }
        // java.lang.Module exists only from Java 9 on, so a failed lookup marks an older runtime,
        // which gets the direct strategy.
        boolean usingJava9 = true;
        try {
            Class.forName("java.lang.Module");
        } catch (ClassNotFoundException e) {
            usingJava9 = false;
        }
        if (usingJava9) {
            return new UsingUnsafeOverride();
        } else {
            return new Direct();
        }
    }

    /**
     * Uses the caller's own reflective rights, so setAccessible can still throw where module rules
     * deny access.
     */
    class Direct implements Accessible {

        @Override
        public void setFor(Method method) {
            method.setAccessible(true);
        }
    }

    class UsingUnsafeOverride implements Accessible {
        /**
         * The Unsafe instance, the offset of the override field, and the putBoolean method are all
         * resolved once and shared by every setFor call.
         */
        private final Object unsafe;
        private final long overrideOffset;
        private final Method putBoolean;

        /**
         * Any failure reaching Unsafe or finding the offset is wrapped in IllegalStateException,
         * so make fails rather than returning a half-built instance.
         */
        public UsingUnsafeOverride() {
            try {
                Class<?> clazz = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = clazz.getDeclaredField("theUnsafe");
                // theUnsafe is a private static field, so it is made accessible first and then
                // read with a null receiver.
                theUnsafe.setAccessible(true);
                unsafe = theUnsafe.get(null);
                Method objectFieldOffset = clazz.getMethod("objectFieldOffset", Field.class);
                overrideOffset = findOverrideOffset(unsafe, objectFieldOffset);
                putBoolean = clazz.getMethod("putBoolean", Object.class, long.class, boolean.class);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot use Unsafe for reflective accessibility", e);
            }
        }

        /**
         * The boxed Long returned by objectFieldOffset is unboxed into the long overrideOffset
         * field.
         */
        private static Long findOverrideOffset(Object unsafe, Method objectFieldOffset) throws Exception {
            try {
                Field override = AccessibleObject.class.getDeclaredField("override");
                return (Long) objectFieldOffset.invoke(unsafe, override);
            } catch (NoSuchFieldException noField) {
                // the field is filtered from reflection, so read it from a renamed copy of the class
                Class<?> accessible = copyClass(AccessibleObject.class);
                // Only methods are removed from the copy and its fields are kept, so override can
                // be looked up on it by name.
                Field override = accessible.getDeclaredField("override");
                return (Long) objectFieldOffset.invoke(unsafe, override);
            }
        }

        @Override
        public void setFor(Method method) {
            try {
                // Writes true into the given Method at the cached offset; reflection failures
                // become IllegalStateException.
                putBoolean.invoke(unsafe, method, overrideOffset, true);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot make method accessible", e);
            }
        }
    }

    static Class<?> copyClass(Class<?> ofClass) throws Exception {
        // ClassReader loads the class bytes as a resource named after the class, so the class must
        // be readable that way.
        ClassReader reader = new ClassReader(ofClass.getCanonicalName());
        // Flag 0 means ASM computes no frames or max sizes; with every method removed there is
        // nothing to recompute.
        ClassWriter writer = new ClassWriter(0);
        // For AccessibleObject this gives cinnamon.tmp.AccessibleObject.
        String className = "cinnamon.tmp." + ofClass.getSimpleName();
        reader.accept(new ClassVisitor(Opcodes.ASM7, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // Only the class name changes, in slash form such as
                // cinnamon/tmp/AccessibleObject; the superclass, interfaces and signature stay as
                // they are.
                super.visit(version, access, className.replace(".", "/"), signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Returning null leaves every method out of the copy, so it holds fields but no
                // code.
                return null;
            }
        }, 0);
        byte[] bytes = writer.toByteArray();
        // findClass is called directly, skipping parent delegation. The parent is ofClass's
        // loader, which is null for a bootstrap class and so makes the bootstrap loader the
        // parent.
        return new TemporaryClassLoader(Collections.singletonMap(className, bytes), ofClass.getClassLoader())
                .findClass(className);
    }

    /**
     * Defines classes only from its name-to-bytes map; any other name raises
     * ClassNotFoundException.
     */
    class TemporaryClassLoader extends ClassLoader {

        private final Map<String, byte[]> map;

        TemporaryClassLoader(Map<String, byte[]> map, ClassLoader classLoader) {
            super(classLoader);
            this.map = map;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = map.get(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            } else {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }
    }
}
