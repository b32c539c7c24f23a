// Stand-in loader helper: lists the classes of classpath roots, found by a resource they hold.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public final class ClassScan {
    private ClassScan() {}

    /** Roots (folders or jars) of the classpath that hold the given resource. */
    public static List<Path> rootsWith(String resource) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = ClassScan.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String text = url.toString();
                if (text.startsWith("jar:file:")) {
                    roots.add(Path.of(new URL(text.substring(4, text.indexOf("!/"))).toURI()));
                } else if (url.getProtocol().equals("file")) {
                    Path path = Path.of(url.toURI());
                    for (int i = resource.split("/").length; i > 0; i--) path = path.getParent();
                    roots.add(path);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the classpath for " + resource, e);
        }
        return roots;
    }

    /** Names of the classes under a root whose bytes mention the given text (an annotation descriptor, say). */
    public static List<String> classesMentioning(Path root, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        List<String> found = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (contains(Files.readAllBytes(file), needle)) found.add(className(root.relativize(file).toString()));
                    }
                }
            } else {
                try (FileSystem zip = FileSystems.newFileSystem(root)) {
                    found.addAll(classesMentioning(zip.getPath("/"), text));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
        Collections.sort(found);
        return found;
    }

    private static String className(String relative) {
        String name = relative.replace('\\', '/');
        if (name.startsWith("/")) name = name.substring(1);
        return name.substring(0, name.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Reads a classpath resource as text. */
    public static String read(Path root, String resource) throws IOException {
        if (Files.isDirectory(root)) return Files.readString(root.resolve(resource));
        try (FileSystem zip = FileSystems.newFileSystem(root); InputStream in = Files.newInputStream(zip.getPath(resource))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
