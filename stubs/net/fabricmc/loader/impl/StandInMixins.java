// Part of the stand-in loader (not the real Fabric Loader or Mixin): reads a mod's mixin config and
// the @Mixin and @Inject annotations of its mixin classes (read with ASM, @Mixin being class-retained), checks
// each handler against the target method it names, and runs it when the stand-in target method
// reaches the point its @At names (HEAD or TAIL). A method without @Inject is never run.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class StandInMixins {
    private record Handler(Method method, Object receiver, boolean cancellable) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private StandInMixins() {
    }

    /** Registers the mixins that a mixin config (a class path resource) lists for the client. */
    public static void applyConfig(String resource, ClassLoader loader) throws Exception {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("mixin config " + resource + " not found");
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "client"}) {
            JsonArray names = config.getAsJsonArray(side);
            for (int i = 0; names != null && i < names.size(); i++) {
                register(pkg + "." + names.get(i).getAsString(), loader);
            }
        }
    }

    private static void register(String mixinName, ClassLoader loader) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixin == null) {
            throw new IllegalStateException(mixinName + " has no @Mixin");
        }
        List<String> targets = new ArrayList<>();
        for (Object value : list(mixin, "value")) {
            targets.add(((Type) value).getClassName());
        }
        for (Object value : list(mixin, "targets")) {
            targets.add(((String) value).replace('/', '.'));
        }
        Class<?> type = Class.forName(mixinName, true, loader);
        Object receiver = null;
        for (MethodNode method : node.methods) {
            AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null) {
                continue;
            }
            Method handler = Arrays.stream(type.getDeclaredMethods())
                    .filter(m -> m.getName().equals(method.name) && Type.getMethodDescriptor(m).equals(method.desc))
                    .findFirst().orElseThrow();
            handler.setAccessible(true);
            // Mixin merges handlers into the target class, so an instance handler runs with the
            // target object as this; here all instance handlers of one mixin share one instance of
            // a generated subclass, and fire's self never reaches them.
            if (!Modifier.isStatic(handler.getModifiers()) && receiver == null) {
                receiver = instance(type);
            }
            boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
            for (String target : targets) {
                for (Object name : list(inject, "method")) {
                    // A selector's descriptor, as in tick()V, is dropped, so any overload of that
                    // name passes check, where Mixin matches the descriptor.
                    String targetMethod = ((String) name).replaceAll("\\(.*", "");
                    check(Class.forName(target, false, loader), targetMethod, handler);
                    for (Object at : list(inject, "at")) {
                        String point = (String) value((AnnotationNode) at, "value");
                        HANDLERS.computeIfAbsent(key(target, targetMethod, point), k -> new CopyOnWriteArrayList<>())
                                .add(new Handler(handler, Modifier.isStatic(handler.getModifiers()) ? null : receiver, cancellable));
                    }
                }
            }
        }
    }

    /** As Mixin does, refuses a handler whose parameters are not the target's plus CallbackInfo. */
    private static void check(Class<?> target, String name, Method handler) {
        // Unlike Mixin, which also takes a handler with only the CallbackInfo, and a
        // CallbackInfoReturnable for a value-returning target, this demands the target's whole
        // parameter list followed by exactly CallbackInfo.
        Class<?>[] handlerTypes = handler.getParameterTypes();
        for (Method method : target.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && handlerTypes.length == types.length + 1
                    && Arrays.equals(types, Arrays.copyOf(handlerTypes, types.length))
                    && handlerTypes[types.length] == CallbackInfo.class) {
                return;
            }
        }
        throw new IllegalStateException("@Inject " + handler + ": no method " + name + " in " + target.getName() + " takes its parameters");
    }

    /**
     * Runs the handlers injected at the point of the target method; true when one cancelled it.
     * The stand-in target methods call this at their start (HEAD) and before they return (TAIL).
     */
    public static boolean fire(String target, String method, String at, Object self, Object... args) {
        List<Handler> handlers = HANDLERS.get(key(target, method, at));
        if (handlers == null) {
            return false;
        }
        boolean cancelled = false;
        // Every handler runs even after one cancels; in Mixin a cancelled cancellable callback
        // returns from the target at once, so later handlers at that point are skipped.
        for (Handler handler : handlers) {
            CallbackInfo info = new CallbackInfo(method, handler.cancellable());
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = info;
            try {
                handler.method().invoke(handler.receiver(), withInfo);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            cancelled |= info.isCancelled();
        }
        return cancelled;
    }

    private static String key(String target, String method, String at) {
        return target + "#" + method + "@" + at;
    }

    /** An instance to call instance handlers on: of a subclass made here, since mixins may be abstract. */
    private static Object instance(Class<?> type) throws Exception {
        String superName = Type.getInternalName(type);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, superName + "$StandInInstance", null, superName, null);
        var init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        Class<?> subclass = MethodHandles.privateLookupIn(type, MethodHandles.lookup()).defineClass(writer.toByteArray());
        return subclass.getDeclaredConstructor().newInstance();
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        List<AnnotationNode> all = new ArrayList<>(visible == null ? List.of() : visible);
        all.addAll(invisible == null ? List.of() : invisible);
        return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i + 1 < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static List<?> list(AnnotationNode annotation, String name) {
        Object value = value(annotation, name);
        return value instanceof List<?> values ? values : value == null ? List.of() : List.of(value);
    }
}
