// Stand-in for the loader's transforming class loader: loads the game and the mods from the class path, passing
// each class through the served mixin library's transformer, so the mixins the mods' configs declare are applied
// as their targets load. The JDK, the mixin library with this service, logging and the test framework stay shared.
package net.neoforged.fml.loading.mixin;

import net.neoforged.fml.loading.ClassScan;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransformingClassLoader extends ClassLoader {
    /** Classes of these packages come from the parent as they are. */
    private static final List<String> SHARED = List.of("java.", "org.spongepowered.", "org.objectweb.asm.",
            TransformingClassLoader.class.getPackageName() + ".", "org.slf4j.", "org.apache.logging.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.surefire.");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*\\[\\[mixins]]\\s*\\R\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static TransformingClassLoader instance;

    private final IMixinTransformer transformer;

    private TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("transforming", parent);
        this.transformer = transformer;
    }

    /**
     * The loader, made once: the mixin library is started with this launcher's service, given the mixin
     * configs that the mods name in their {@code META-INF/neoforge.mods.toml} ({@code [[mixins]] config="..."}),
     * and brought to its default phase.
     */
    public static synchronized TransformingClassLoader get() {
        if (instance != null) return instance;
        MixinBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start the mixin environment", e);
        }
        LauncherMixinService service = (LauncherMixinService) MixinService.getService();
        instance = new TransformingClassLoader(TransformingClassLoader.class.getClassLoader(), service.createTransformer());
        service.loader = instance;
        return instance;
    }

    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Path root : ClassScan.rootsWith("META-INF/neoforge.mods.toml")) {
            try {
                Matcher m = MIXIN_CONFIG.matcher(ClassScan.read(root, "META-INF/neoforge.mods.toml"));
                while (m.find()) configs.add(m.group(1));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the mod descriptor of " + root, e);
            }
        }
        return configs;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // one class at a time: the loader is not parallel capable, so the transformer is never entered twice at once
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = SHARED.stream().anyMatch(name::startsWith) ? null : classBytes(name);
                if (bytes == null) return getParent().loadClass(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                int dot = name.lastIndexOf('.');
                if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
                    definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class file on the class path, untransformed; null when there is none or it is the JDK's. */
    private byte[] classBytes(String name) throws ClassNotFoundException {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || url.getProtocol().equals("jrt")) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
