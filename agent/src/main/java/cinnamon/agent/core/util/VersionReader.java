package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldInsnNode;
import cinnamon.shaded.asm.tree.LdcInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;

import java.util.Optional;

/**
 * Reads a library's version from the string constant that a field of its version class is
 * assigned, e.g. "2.6.20" for akka/Version$.current, without loading that class.
 */
public final class VersionReader {

    private final String classResource;
    private final String field;

    public VersionReader(String classResource, String field) {
        this.classResource = classResource;
        this.field = field;
    }

    /**
     * Empty when the class is absent or never assigns the field a string constant.
     */
    public Optional<Version> readFrom(Resources resources) {
        byte[] bytes = resources.getBytes(classResource);
        if (bytes == null) return Optional.empty();
        ClassNode classNode = new ClassNode();
        new ClassReader(bytes).accept(classNode, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        for (MethodNode method : classNode.methods) {
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                AbstractInsnNode next = insn.getNext();
                if (insn instanceof LdcInsnNode && ((LdcInsnNode) insn).cst instanceof String
                        && next instanceof FieldInsnNode && field.equals(((FieldInsnNode) next).name)
                        && (next.getOpcode() == Opcodes.PUTSTATIC || next.getOpcode() == Opcodes.PUTFIELD)) {
                    return Optional.of(new Version((String) ((LdcInsnNode) insn).cst));
                }
            }
        }
        return Optional.empty();
    }
}
