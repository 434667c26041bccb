package net.torvotra.ae2_texture_updater.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads folders and files out of a downloaded mod jar.
 */
public class JarExtractor {

    /**
     * The names of the folders directly under dir inside the jar, whether or not the jar stores
     * folder entries. For "assets" these are the namespaces.
     */
    public static List<String> listSubDirectories(String jarPath, String dir) throws IOException {
        String prefix = dir.endsWith("/") ? dir : dir + "/";
        List<String> names = new ArrayList<>();
        try (JarFile jar = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(prefix)) {
                    int slash = name.indexOf('/', prefix.length());
                    // Only a name followed by "/" is a folder; a file directly under dir is not.
                    if (slash > prefix.length()) {
                        String sub = name.substring(prefix.length(), slash);
                        if (!names.contains(sub)) {
                            names.add(sub);
                        }
                    }
                }
            }
        }
        return names;
    }

    /**
     * Writes every file under entryPrefix into destDir, keeping its path below "assets/":
     * assets/ae2/textures/x.png lands at destDir/ae2/textures/x.png.
     */
    public static void extractJar(String jarPath, String entryPrefix, String destDir) throws IOException {
        String prefix = entryPrefix.endsWith("/") ? entryPrefix : entryPrefix + "/";
        Path dest = Path.of(destDir).toAbsolutePath().normalize();
        try (JarFile jar = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                Path target = dest.resolve(entry.getName().substring("assets/".length())).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                Files.createDirectories(target.getParent());
                try (InputStream is = jar.getInputStream(entry)) {
                    Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
