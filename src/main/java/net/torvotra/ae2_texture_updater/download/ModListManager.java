/*
 * Records the ids of the loaded mods as a JSON snapshot in the cache folder, and decides whether
 * the mod set changed since the last run. On a change, checkMods rewrites to_update_mods.json with
 * the loaded mods that have an update entry in the config; DownloadManager.startDownload reads
 * this file.
 */
package net.torvotra.ae2_texture_updater.download;

import com.google.gson.JsonArray;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.torvotra.ae2_texture_updater.AE2TextureUpdater;
import net.torvotra.ae2_texture_updater.config.ModConfig;

import org.slf4j.Logger;

public class ModListManager {
    /**
     * Shared with DownloadManager, which reads the update list here and downloads into its "files"
     * subfolder.
     */
    public static final Path CACHE_DIR = FMLPaths.GAMEDIR.get().resolve("cache").resolve("ae2_texture_updater");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Returns false when the stored snapshot equals the current id list exactly. Otherwise it
     * returns true after rewriting both the snapshot and the update list. The comparison is plain
     * string equality, so the same ids in a different order count as a change. IO failures are
     * rethrown as RuntimeException.
     */
    public static boolean scanMods() {
        final ModList modList = ModList.get();
        final JsonArray rootArray = new JsonArray();

        modList.getMods().forEach(mod -> rootArray.add(mod.getModId()));

        if (AE2TextureUpdater.CONFIG.general.debugMode) {
            LOGGER.debug("List of mods obtained: {}", rootArray);
        }
        Path snapshotPath = CACHE_DIR.resolve("modlist_snapshot.json");

        if (Files.notExists(CACHE_DIR)) {
            LOGGER.info("Cache folder does not exist, Create!");
            try {
                Files.createDirectories(CACHE_DIR);
            } catch (IOException e) {
                LOGGER.error("Failed to create cache folder, details: {}", e.getMessage());
                throw new RuntimeException(e);
            }
        }

        if (Files.exists(snapshotPath)) {
            try {
                if (Files.readString(snapshotPath).equals(rootArray.toString())) {
                    return false;
                } else {
                    Files.writeString(snapshotPath, rootArray.toString());
                    // checkMods runs only when the snapshot differs, so an unchanged mod set keeps
                    // the old update list.
                    checkMods();
                    return true;
                }
            } catch (IOException e) {
                LOGGER.error("Failed to create mods list file, details: {}", e.getMessage());
                throw new RuntimeException(e);
            }
        } else {
            try {
                Files.createFile(snapshotPath);
                Files.writeString(snapshotPath, rootArray.toString());
                checkMods();
                return true;
            } catch (IOException e) {
                LOGGER.error("Failed to create mods list file, details: {}", e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adds a mod id once for each config entry carrying that id, so duplicate entries give
     * duplicate ids. The order follows the loaded mod list. Entries are read from the AutoConfig
     * holder.
     */
    private static void checkMods() throws IOException {
        LOGGER.info("Mod environment changes are detected, re-scan mods that need to update textures.");
        final ModList modList = ModList.get();
        final ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
        JsonArray rootArray = new JsonArray();

        modList.getMods().forEach(mod -> config.general.modsToUpdate.entries.forEach(entry -> {
            if (entry.getModId().equals(mod.getModId())) {
                rootArray.add(mod.getModId());
            }
        }));
        if (AE2TextureUpdater.CONFIG.general.debugMode) {
            LOGGER.debug("List of mods that need to update textures obtained: {}", rootArray);
        }
        Path toUpdateModsPath = CACHE_DIR.resolve("to_update_mods.json");
        // The old file is deleted first because createFile throws when the file already exists.
        if (Files.exists(toUpdateModsPath)) {
            Files.delete(toUpdateModsPath);
        }
        Files.createFile(toUpdateModsPath);
        Files.writeString(toUpdateModsPath, rootArray.toString());
    }
}
