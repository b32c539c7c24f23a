package com.lowdragmc.photon;

import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Runs the tests in the launcher's transforming class loader, as {@code ./start} runs the game: the test classes, the
 * game they boot and the mods load through it, so the mods' mixins are applied.
 */
public class TransformingLoaderSession implements LauncherSessionListener {
    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(TransformingClassLoader.get());
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
