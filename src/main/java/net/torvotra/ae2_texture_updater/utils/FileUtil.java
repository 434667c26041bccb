package net.torvotra.ae2_texture_updater.utils;

import java.io.File;

/**
 * File helpers for the update steps.
 */
public class FileUtil {

    /**
     * Deletes everything inside the directory and keeps the directory itself. A file that cannot
     * be deleted is left in place.
     */
    public static void cleanDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                cleanDirectory(child);
            }
            child.delete();
        }
    }
}
