package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.logging.Logger;

/**
 * Tells whether a library is there to instrument: its check class is present and does not yet
 * declare the marker method that instrumenting it adds.
 */
public final class InstrumentationChecker {

    private InstrumentationChecker() {
    }

    /**
     * @param checkMethod name and descriptor, e.g. "cnmHasInstrumentation()Z"
     */
    public static boolean shouldInstrument(String moduleName, String checkClass, String checkMethod, Resources resources, Logger log) {
        byte[] bytes = resources.getBytes(checkClass + ".class");
        if (bytes == null) {
            log.debug(() -> moduleName + ": " + checkClass + " is not present. Not instrumenting.");
            return false;
        }
        ClassNode classNode = new ClassNode();
        new ClassReader(bytes).accept(classNode, ClassReader.SKIP_CODE);
        for (MethodNode method : classNode.methods) {
            if (checkMethod.equals(method.name + method.desc)) {
                log.debug(() -> moduleName + ": " + checkClass + " is already instrumented.");
                return false;
            }
        }
        return true;
    }

    public static boolean checkClassPresence(String moduleName, String className, Resources resources, Logger log) {
        boolean present = resources.getResourcePath(className + ".class") != null;
        if (!present) {
            log.debug(() -> moduleName + ": " + className + " is not present. Not instrumenting.");
        }
        return present;
    }
}
