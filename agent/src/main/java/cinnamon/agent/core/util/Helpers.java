package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.commons.MethodRemapper;
import cinnamon.shaded.asm.commons.SimpleRemapper;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldInsnNode;
import cinnamon.shaded.asm.tree.FieldNode;
import cinnamon.shaded.asm.tree.InsnList;
import cinnamon.shaded.asm.tree.InsnNode;
import cinnamon.shaded.asm.tree.MethodInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.TypeInsnNode;
import cinnamon.shaded.asm.tree.VarInsnNode;

import java.util.function.Consumer;

/**
 * Weaving of template classes, read from the support jars, into library classes. A template
 * method calls cinnamon.agent.api.OriginalMethod.callTyped/callBoolean/callVoid() where the
 * original body is to run; weaving renames the original method to name$$original and turns those
 * calls into calls of it with the same arguments. Template members that a woven method uses and
 * the target lacks are copied along.
 */
public final class Helpers {

    /**
     * Mode of replaceMethodAndKeepOriginal: the original runs after the template method's body.
     */
    public static final int APPEND_ORIGINAL = 1;

    /**
     * Mode of replaceMethodAndKeepOriginal: the original runs where the template calls
     * OriginalMethod.
     */
    public static final int CALL_ORIGINAL = 0;

    private static final String ORIGINAL_METHOD = "cinnamon/agent/api/OriginalMethod";
    private static final String ORIGINAL_SUFFIX = "$$original";

    private Helpers() {
    }

    public static String objectType(String className) {
        return "L" + className + ";";
    }

    /**
     * Adds the method, given as name and descriptor, from the template of the class being
     * transformed: the class of the same name in the data's jars.
     */
    public static AgentBuilder.Transformer addMethod(ClassBytesLoader data, String method) {
        return (className, transformation) -> weave(transformation, target -> {
            ClassNode template = read(data.getClassBytes(className), className);
            if (find(target, method) == null) {
                MethodNode added = copy(find(template, method), template.name, target.name);
                target.methods.add(added);
                copyUsedMembers(template, target, added);
            }
        });
    }

    /**
     * Defines, in the class loader of the class being transformed, every class of the data's jars
     * whose internal name starts with one of the prefixes, e.g. a Scala object with its module
     * class and inner classes. The transformed class itself is left as it is.
     */
    public static AgentBuilder.Transformer defineClasses(ClassBytesLoader data, String... prefixes) {
        return (className, transformation) -> {
            for (String prefix : prefixes) {
                for (String name : data.getClassesStartingWith(prefix)) {
                    transformation.getResources().addClass(name, data.getClassBytes(name));
                }
            }
            return transformation;
        };
    }

    /**
     * In the method (a name, or name and descriptor) of the class, calls the chained method on the
     * result of every call of callOwner's call: the result is cast to castType, the locals in
     * aloads follow it as arguments, and the chained method's result takes its place.
     */
    public static AgentBuilder.Transformer insertChainCall(ClassBytesLoader data, String className, String method,
                                                           String callOwner, String call, String castType, int[] aloads,
                                                           String chainOwner, String chainMethod) {
        String chainName = chainMethod.substring(0, chainMethod.indexOf('('));
        String chainDesc = chainMethod.substring(chainMethod.indexOf('('));
        return (name, transformation) -> weave(transformation, target -> {
            MethodNode methodNode = required(target, method);
            for (AbstractInsnNode insn : methodNode.instructions.toArray()) {
                if (insn instanceof MethodInsnNode && callOwner.equals(((MethodInsnNode) insn).owner)
                        && call.equals(((MethodInsnNode) insn).name + ((MethodInsnNode) insn).desc)) {
                    InsnList chain = new InsnList();
                    chain.add(new TypeInsnNode(Opcodes.CHECKCAST, castType));
                    for (int local : aloads) chain.add(new VarInsnNode(Opcodes.ALOAD, local));
                    chain.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, chainOwner, chainName, chainDesc, false));
                    methodNode.instructions.insert(insn, chain);
                }
            }
        });
    }

    /**
     * Replaces the method (name and descriptor) with the method of the same name in the source
     * class, keeping the original as name$$original.
     */
    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(ClassBytesLoader data, String sourceClass, int mode, String method) {
        return replaceMethodAndKeepOriginal(data, sourceClass, method.substring(0, method.indexOf('(')), mode, method);
    }

    /**
     * As above, with the source method's name given: e.g. applyMatching woven in as apply.
     */
    public static AgentBuilder.Transformer replaceMethodAndKeepOriginal(ClassBytesLoader data, String sourceClass, String sourceMethod,
                                                                       int mode, String method) {
        return (className, transformation) -> weave(transformation, target -> {
            ClassNode template = read(data.getClassBytes(sourceClass), sourceClass);
            MethodNode original = find(target, method);
            if (original != null) {
                wrap(template, required(template, sourceMethod + original.desc), target, original, mode);
            }
        });
    }

    /**
     * Merges a template into the class of the same name: adds the fields it lacks, wraps each
     * method x with the template's aroundX, adds the template's cnm methods, and replaces each
     * method whose template version uses cnm members. Other template methods, which stand in for
     * the library's, are left out.
     */
    public static void mergeTemplate(ClassNode template, ClassNode target) {
        for (FieldNode field : template.fields) {
            if (findField(target, field.name) == null) {
                target.fields.add(new FieldNode(field.access, field.name, field.desc, field.signature, field.value));
            }
        }
        for (MethodNode method : template.methods.toArray(new MethodNode[0])) {
            MethodNode existing = find(target, method.name + method.desc);
            if (method.name.startsWith("around")) {
                String name = Character.toLowerCase(method.name.charAt(6)) + method.name.substring(7);
                MethodNode original = find(target, name + method.desc);
                if (original != null) wrap(template, method, target, original, CALL_ORIGINAL);
            } else if (method.name.startsWith("cnm") && existing == null) {
                MethodNode added = copy(method, template.name, target.name);
                target.methods.add(added);
                copyUsedMembers(template, target, added);
            } else if (existing != null && !method.name.startsWith("<") && usesCnmMembers(method)) {
                MethodNode replacement = copy(method, template.name, target.name);
                replacement.access = existing.access;
                target.methods.set(target.methods.indexOf(existing), replacement);
                copyUsedMembers(template, target, replacement);
            }
        }
    }

    private static boolean usesCnmMembers(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            String name = insn instanceof MethodInsnNode ? ((MethodInsnNode) insn).name
                    : insn instanceof FieldInsnNode ? ((FieldInsnNode) insn).name : "";
            if (name.startsWith("cnm") || name.startsWith("_cnm")) return true;
        }
        return false;
    }

    /**
     * Renames the original to name$$original and puts the template method in its place.
     */
    static void wrap(ClassNode template, MethodNode templateMethod, ClassNode target, MethodNode original, int mode) {
        String name = original.name;
        int access = original.access & ~(Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC);
        original.name = name + ORIGINAL_SUFFIX;
        original.access = (original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
        MethodNode woven = copy(templateMethod, template.name, target.name);
        woven.name = name;
        woven.access = access;
        for (AbstractInsnNode insn : woven.instructions.toArray()) {
            if (insn instanceof MethodInsnNode && ORIGINAL_METHOD.equals(((MethodInsnNode) insn).owner)) {
                woven.instructions.insert(insn, callOriginal(target, original));
                woven.instructions.remove(insn);
            } else if (mode == APPEND_ORIGINAL && insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                InsnList append = new InsnList();
                Type returnType = Type.getReturnType(original.desc);
                if (returnType.getSize() > 0) append.add(new InsnNode(returnType.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP));
                append.add(callOriginal(target, original));
                woven.instructions.insertBefore(insn, append);
            }
        }
        target.methods.add(woven);
        copyUsedMembers(template, target, woven);
    }

    private static InsnList callOriginal(ClassNode target, MethodNode original) {
        InsnList call = new InsnList();
        boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
        int local = 0;
        if (!isStatic) call.add(new VarInsnNode(Opcodes.ALOAD, local++));
        for (Type argument : Type.getArgumentTypes(original.desc)) {
            call.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
        boolean isInterface = (target.access & Opcodes.ACC_INTERFACE) != 0;
        call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, target.name, original.name, original.desc, isInterface));
        return call;
    }

    /**
     * Copies, from the template, the fields and methods of the target class that the method uses
     * and the target does not declare, and in turn those that the copied methods use.
     */
    static void copyUsedMembers(ClassNode template, ClassNode target, MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof FieldInsnNode && target.name.equals(((FieldInsnNode) insn).owner)) {
                FieldInsnNode field = (FieldInsnNode) insn;
                if (findField(target, field.name) == null) {
                    FieldNode source = findField(template, field.name);
                    if (source != null) {
                        target.fields.add(new FieldNode(source.access, source.name, source.desc, source.signature, source.value));
                    }
                }
            } else if (insn instanceof MethodInsnNode && target.name.equals(((MethodInsnNode) insn).owner)) {
                MethodInsnNode call = (MethodInsnNode) insn;
                if (find(target, call.name + call.desc) == null) {
                    MethodNode source = find(template, call.name + call.desc);
                    if (source != null) {
                        MethodNode copied = copy(source, template.name, target.name);
                        target.methods.add(copied);
                        copyUsedMembers(template, target, copied);
                    }
                }
            }
        }
    }

    public static MethodNode copy(MethodNode method, String from, String to) {
        SimpleRemapper remapper = new SimpleRemapper(from, to);
        MethodNode copied = new MethodNode(method.access, method.name, remapper.mapMethodDesc(method.desc),
                remapper.mapSignature(method.signature, false), method.exceptions.toArray(new String[0]));
        method.accept(new MethodRemapper(copied, remapper));
        return copied;
    }

    /**
     * A method by name and descriptor, or by name alone when no descriptor is given; never a
     * bridge method.
     */
    public static MethodNode find(ClassNode classNode, String method) {
        boolean withDescriptor = method.indexOf('(') >= 0;
        for (MethodNode methodNode : classNode.methods) {
            if ((methodNode.access & Opcodes.ACC_BRIDGE) == 0
                    && (withDescriptor ? method.equals(methodNode.name + methodNode.desc) : method.equals(methodNode.name))) {
                return methodNode;
            }
        }
        return null;
    }

    private static MethodNode required(ClassNode classNode, String method) {
        MethodNode methodNode = find(classNode, method);
        if (methodNode == null) throw new IllegalStateException(classNode.name + " has no method " + method);
        return methodNode;
    }

    private static FieldNode findField(ClassNode classNode, String field) {
        for (FieldNode fieldNode : classNode.fields) {
            if (fieldNode.name.equals(field)) return fieldNode;
        }
        return null;
    }

    public static ClassNode read(byte[] bytes, String className) {
        if (bytes == null) throw new IllegalStateException("No class bytes for " + className);
        ClassNode classNode = new ClassNode();
        new ClassReader(bytes).accept(classNode, ClassReader.SKIP_FRAMES);
        return classNode;
    }

    /**
     * Reads the class being transformed, lets the change work on it and writes it with frames
     * computed against the transformation's resources.
     */
    public static AgentBuilder.Transformation weave(AgentBuilder.Transformation transformation, Consumer<ClassNode> change) {
        ClassNode target = read(transformation.getBytes(), transformation.getClassName());
        change.accept(target);
        ClassWriter writer = new ResourcesClassWriter(transformation.getResources());
        target.accept(writer);
        return transformation.withBytes(writer.toByteArray());
    }

    /**
     * Finds common super classes by reading class files from the resources, never loading them.
     */
    private static final class ResourcesClassWriter extends ClassWriter {
        private final Resources resources;

        ResourcesClassWriter(Resources resources) {
            super(ClassWriter.COMPUTE_FRAMES);
            this.resources = resources;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            ClassReader first = reader(type1);
            ClassReader second = reader(type2);
            if (first == null || second == null
                    || (first.getAccess() & Opcodes.ACC_INTERFACE) != 0 || (second.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return "java/lang/Object";
            }
            for (String type = type1; type != null; type = superName(type)) {
                for (String other = type2; other != null; other = superName(other)) {
                    if (type.equals(other)) return type;
                }
            }
            return "java/lang/Object";
        }

        private String superName(String type) {
            ClassReader reader = reader(type);
            return reader == null ? null : reader.getSuperName();
        }

        private ClassReader reader(String type) {
            byte[] bytes = resources.getBytes(type + ".class");
            return bytes == null ? null : new ClassReader(bytes);
        }
    }
}
