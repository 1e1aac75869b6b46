package cinnamon.agent.java.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.java.JavaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.Type;
import cinnamon.shaded.asm.tree.AbstractInsnNode;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldInsnNode;
import cinnamon.shaded.asm.tree.InsnList;
import cinnamon.shaded.asm.tree.MethodInsnNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.asm.tree.VarInsnNode;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

/**
 * Weaves folder 002's template into Java 17's CompletableFuture and its nested classes, and puts
 * the Java future SPI that the woven code calls on the boot class path. Besides merging the
 * template (Helpers.mergeTemplate), it turns the JDK's calls into the template's cnm forms: the
 * completion firings into their Fire and Sync forms, the executions into cnmExecute and
 * cnmExecuteNow, the compose relays into cnmCompleteRelayNow, and calls the initializers from the
 * constructors.
 */
public final class JavaFutureInstrumenter {

    private static final Logger LOG = CoreAgent.getLog(JavaFutureInstrumenter.class.getSimpleName());

    static final String JAVA_FUTURE_JAR = "java-future-17-spi.jar";

    private static final String FUTURE = "java/util/concurrent/CompletableFuture";
    private static final String UNI_COMPLETION = FUTURE + "$UniCompletion";
    private static final String EXECUTOR = "java/util/concurrent/Executor";
    private static final String STAGE = "Ljava/util/concurrent/CompletionStage;";

    /**
     * The JDK methods whose calls go to the template's Fire form inside a completion's tryFire, and
     * to its Sync form elsewhere.
     */
    private static final List<String> FIRED = List.of("uniWhenComplete", "uniHandle", "uniExceptionally", "biApply", "biAccept", "biRun");

    /**
     * The classes whose completeRelay relays another future's result.
     */
    private static final List<String> COMPOSE = List.of(FUTURE + "$UniCompose", FUTURE + "$UniComposeExceptionally");

    /**
     * Constructors and static initializers, with the template initializer each ends by calling.
     */
    private static final Map<String, String> INITIALIZERS = Map.of(
            FUTURE + ".<init>()V", "cnmInitialize",
            FUTURE + ".<init>(Ljava/lang/Object;)V", "cnmInitializeWithResult",
            FUTURE + ".<clinit>()V", "cnmStaticInitialize",
            FUTURE + "$BiCompletion.<init>(Ljava/util/concurrent/Executor;Ljava/util/concurrent/CompletableFuture;Ljava/util/concurrent/CompletableFuture;Ljava/util/concurrent/CompletableFuture;)V", "cnmInitialize");

    public static final TransformerFilterAdder instance = builder -> {
        Version javaVersion = Version.ofJava(System.getProperty("java.version"));
        if (javaVersion.compareTo(JavaVersions.JAVA_17) < 0 || javaVersion.compareTo(JavaVersions.JAVA_18) >= 0) {
            LOG.debug(() -> "Not instrumenting Java futures on Java " + javaVersion);
            return builder;
        }
        JarFile jar = JarJar.loadJar(JAVA_FUTURE_JAR);
        if (jar == null) return builder;
        builder.getInstrumentation().appendToBootstrapClassLoaderSearch(jar);
        return builder.filterStartsWith(FUTURE, new JavaFutureTransformerFilter(new ClassBytesLoader(JAVA_FUTURE_JAR)));
    };

    /**
     * The first time CompletableFuture loads, maps each class of the template to its weaving. When a
     * nested class comes first, CompletableFuture loaded before the agent and stays as it is, so its
     * nested classes must too.
     */
    static final class JavaFutureTransformerFilter implements AgentBuilder.TransformerFilter {
        private final AtomicBoolean hasDecided = new AtomicBoolean(false);
        private final ClassBytesLoader data;

        JavaFutureTransformerFilter(ClassBytesLoader data) {
            this.data = data;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
            if (!hasDecided.compareAndSet(false, true)) return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            if (!className.equals(FUTURE)) {
                LOG.info("CompletableFuture was loaded before the agent. Not instrumenting Java futures!");
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }
            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
            for (String templateClass : data.getClassesStartingWith(FUTURE)) {
                builder.transform(templateClass, (name, transformation) -> Helpers.weave(transformation, target -> {
                    reroute(target);
                    Helpers.mergeTemplate(Helpers.read(data.getClassBytes(name), name), target);
                }));
            }
            return builder.getTransformers();
        }
    }

    private JavaFutureInstrumenter() {
    }

    /**
     * Turns the JDK's calls into the template's cnm forms; runs before the merge, on the JDK's
     * methods only.
     */
    static void reroute(ClassNode target) {
        for (MethodNode method : target.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode) {
                    reroute(target, method, (MethodInsnNode) insn);
                } else if (insn.getOpcode() == Opcodes.RETURN && INITIALIZERS.containsKey(target.name + "." + method.name + method.desc)) {
                    boolean isStatic = method.name.equals("<clinit>");
                    InsnList call = new InsnList();
                    if (!isStatic) call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, target.name,
                            INITIALIZERS.get(target.name + "." + method.name + method.desc), "()V", false));
                    method.instructions.insertBefore(insn, call);
                }
            }
        }
    }

    private static void reroute(ClassNode target, MethodNode method, MethodInsnNode call) {
        if (call.owner.equals(FUTURE) && FIRED.contains(call.name)) {
            String form = "cnm" + Character.toUpperCase(call.name.charAt(0)) + call.name.substring(1);
            InsnList extra = new InsnList();
            extra.add(new VarInsnNode(Opcodes.ALOAD, 0));
            String args = call.desc.substring(0, call.desc.indexOf(')'));
            if (method.name.equals("tryFire")) {
                extra.add(new VarInsnNode(Opcodes.ILOAD, 1));
                call.name = form + "Fire";
                call.desc = args + Type.getObjectType(target.name).getDescriptor() + "I)Z";
            } else {
                call.name = form + "Sync";
                call.desc = args + "L" + FUTURE + ";";
                if (call.name.startsWith("cnmBi")) {
                    extra.add(new VarInsnNode(Opcodes.ALOAD, stageParameter(method)));
                    call.desc += STAGE;
                }
                call.desc += ")Z";
            }
            method.instructions.insertBefore(call, extra);
        } else if (call.owner.equals(EXECUTOR) && call.name.equals("execute")) {
            AbstractInsnNode runnable = call.getPrevious();
            if (runnable.getOpcode() == Opcodes.ALOAD && ((VarInsnNode) runnable).var == 0 && target.name.equals(UNI_COMPLETION)) {
                executeWith(call, UNI_COMPLETION, "cnmExecute", UNI_COMPLETION);
            } else if (runnable instanceof MethodInsnNode && ((MethodInsnNode) runnable).name.equals("<init>")) {
                String created = ((MethodInsnNode) runnable).owner;
                if (created.equals(FUTURE + "$AsyncSupply") || created.equals(FUTURE + "$AsyncRun")) {
                    executeWith(call, created, "cnmExecute", created);
                } else if (created.startsWith(FUTURE + "$")) {
                    executeWith(call, UNI_COMPLETION, "cnmExecuteNow", UNI_COMPLETION);
                }
            }
        } else if (call.owner.equals(FUTURE) && call.name.equals("completeRelay") && COMPOSE.contains(target.name)) {
            method.instructions.insertBefore(call, new VarInsnNode(Opcodes.ALOAD, relayedFuture(call)));
            call.name = "cnmCompleteRelayNow";
            call.desc = "(Ljava/lang/Object;L" + FUTURE + ";)Z";
        }
    }

    private static void executeWith(MethodInsnNode call, String owner, String name, String runnable) {
        call.setOpcode(Opcodes.INVOKESTATIC);
        call.owner = owner;
        call.name = name;
        call.desc = "(L" + EXECUTOR + ";L" + runnable + ";)V";
        call.itf = false;
    }

    /**
     * The local of the method's CompletionStage parameter: the other source of a Bi stage.
     */
    private static int stageParameter(MethodNode method) {
        int local = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (argument.getDescriptor().equals(STAGE)) return local;
            local += argument.getSize();
        }
        throw new IllegalStateException(method.name + " has no CompletionStage parameter");
    }

    /**
     * The local holding the future whose result the relay completes with: the last one whose
     * result was read before the call.
     */
    private static int relayedFuture(MethodInsnNode call) {
        for (AbstractInsnNode insn = call.getPrevious(); insn != null; insn = insn.getPrevious()) {
            if (insn instanceof FieldInsnNode && ((FieldInsnNode) insn).name.equals("result")
                    && insn.getPrevious().getOpcode() == Opcodes.ALOAD) {
                return ((VarInsnNode) insn.getPrevious()).var;
            }
        }
        throw new IllegalStateException("No relayed future before " + call.name);
    }
}
