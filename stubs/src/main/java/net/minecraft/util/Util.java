// Stand-in for the game's utilities: its shared worker pools (background work and non-critical I/O) and the platform.
package net.minecraft.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final Logger LOGGER = LoggerFactory.getLogger("Util");
    /** CPU work off the game thread: one worker per core but one, at least one. */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.clamp(Runtime.getRuntime().availableProcessors() - 1, 1, 255), daemonThreads("Worker-Main"));
    /** Blocking file reads that nothing waits on: grows as needed, idle threads go away. */
    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(daemonThreads("IO-Worker"));

    private Util() {}

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /** The operating system the game runs on. */
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS { LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN }

    public static ExecutorService nonCriticalIoPool() { return NON_CRITICAL_IO; }

    /** Daemon threads named {@code <name>-1}, {@code <name>-2}, ..., which log what escapes a task. */
    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error("Caught exception in thread {}", t.getName(), e));
            return thread;
        };
    }
}
