// Stand-in for Forge's mod launcher: a Java agent that applies the mixin configs named in its argument with the
// real Mixin library, through a small Mixin service, to each class as it loads.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Mixes classes through a JVM agent, not Forge's ModLauncher pipeline, so bootstrap classes, those
 * under SKIPPED and any loaded before premain adds it are left as they are.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/", "org/slf4j/", "org/junit/", "org/apache/maven/");
    private static IMixinTransformer transformer;
    /** What failed to apply; the start refuses to go on when this is not empty. */
    public static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();

    public static void premain(String configs, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        for (String config : configs.split(",")) Mixins.addConfiguration(config);
        // One JVM is both the client and its integrated server.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // The game starts: Mixin goes on to the phase the configs apply in, as a launcher moves it along.
        var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent());
    }

    /** Loads every class a mixin targets, so a mixin that does not apply fails here. */
    public static void audit() {
        MixinEnvironment.getCurrentEnvironment().audit();
        if (!FAILURES.isEmpty()) throw new IllegalStateException("Mixins failed to apply", FAILURES.get(0));
    }

    @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || transformer == null || SKIPPED.stream().anyMatch(name::startsWith)) return null;
        try { return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes); }
        catch (Throwable failure) { FAILURES.add(failure); failure.printStackTrace(); return null; }
    }

    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "EtchedTweaksLauncher"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }
        @Override public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }

        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
            super.offer(internal);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
        /**
         * Always the system class loader, not a mod class loader as on Forge.
         */
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, ClassLoader.getSystemClassLoader()); }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }

        /**
         * runTransformers is ignored: the node is always parsed from the untransformed bytes on
         * the system class path, where Forge's launcher can return the transformed class.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            try (var input = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (input == null) throw new ClassNotFoundException(name);
                var node = new ClassNode();
                new ClassReader(input).accept(node, ClassReader.EXPAND_FRAMES);
                return node;
            }
        }
    }

    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) { return String.valueOf(values.getOrDefault(key, defaultValue)); }
    }
}
