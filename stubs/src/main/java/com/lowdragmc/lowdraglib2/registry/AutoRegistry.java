// Stand-in for the maker library's annotation scan: registers @LDLRegisterClient static fields of every mod.
package com.lowdragmc.lowdraglib2.registry;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import net.neoforged.fml.loading.ClassScan;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class AutoRegistry {
    private static final String DESCRIPTOR = "Lcom/lowdragmc/lowdraglib2/registry/annotation/LDLRegisterClient;";
    private static boolean scanned;

    private AutoRegistry() {}

    /**
     * Once per run: loads (and initialises) every class of a mod root that mentions {@link LDLRegisterClient},
     * then registers each annotated class (as its {@code Class}) and the value of each annotated static field
     * into the registry named by the annotation. {@code DEV_ONLY} entries are
     * registered in a development run only ({@code FMLEnvironment.production} false). An unknown registry id is an error.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void scanClient() {
        if (scanned) return;
        scanned = true;
        boolean dev = !net.neoforged.fml.loading.FMLEnvironment.production;
        ClassLoader loader = AutoRegistry.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (Path root : ClassScan.rootsWith("META-INF/neoforge.mods.toml")) {
            for (String name : ClassScan.classesMentioning(root, DESCRIPTOR)) {
                try {
                    classes.add(Class.forName(name, true, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new IllegalStateException("Cannot load " + name + " for registration", e);
                }
            }
        }
        int count = 0;
        for (Class<?> type : classes) {
            LDLRegisterClient classEntry = type.getAnnotation(LDLRegisterClient.class);
            if (classEntry != null && (classEntry.environment() != RegistrationEnvironment.DEV_ONLY || dev)) {
                // an annotated class is registered as itself; its users make instances of it
                var registry = (LDLRegistry<Object>) LDLRegistry.byId(classEntry.registry());
                if (registry == null) throw new IllegalStateException("Unknown registry '" + classEntry.registry() + "' for " + type.getName());
                registry.register(classEntry.name(), type);
                count++;
            }
            for (Field field : type.getDeclaredFields()) {
                LDLRegisterClient entry = field.getAnnotation(LDLRegisterClient.class);
                if (entry == null) continue;
                String where = type.getName() + "." + field.getName();
                if (!Modifier.isStatic(field.getModifiers())) {
                    LDLib2.LOGGER.warn("Skipping non-static @LDLRegisterClient field {}", where);
                    continue;
                }
                if (entry.environment() == RegistrationEnvironment.DEV_ONLY && !dev) continue;
                var registry = (LDLRegistry<Object>) LDLRegistry.byId(entry.registry());
                if (registry == null) {
                    throw new IllegalStateException("Unknown registry '" + entry.registry() + "' for " + where);
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(null);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("Cannot read " + where, e);
                }
                if (value == null) throw new IllegalStateException("Null value in " + where);
                registry.register(entry.name(), value);
                count++;
            }
        }
        LDLib2.LOGGER.debug("Registered {} client entries from {} classes", count, classes.size());
    }
}
