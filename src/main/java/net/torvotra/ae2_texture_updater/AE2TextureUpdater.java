/*
 * Runs a five-step pipeline while the mod is being constructed, turning downloaded mod jars into a
 * resource pack. It scans the mod list, downloads, unpacks asset folders from download_*.jar files
 * into the cache's extracted folder, and applies the configured add, modify and delete edits and
 * ModID renames there. It then zips that folder with a generated pack.mcmeta and copies the zip
 * into the game's resourcepacks folder. The static CONFIG loaded first decides whether the
 * pipeline runs and supplies every edit list. Steps pass results forward through the cache folder
 * on disk and through two AtomicBoolean flags, which errors during extraction or editing can clear
 * to block packaging.
 */
package net.torvotra.ae2_texture_updater;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StartupMessageManager;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.config.entry.AddContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.DeleteContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModIdMappingEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModifyContentEntry;
import net.torvotra.ae2_texture_updater.download.DownloadManager;
import net.torvotra.ae2_texture_updater.download.ModListManager;
import net.torvotra.ae2_texture_updater.message.MessageKey;
import net.torvotra.ae2_texture_updater.message.UserMessageManager;
import net.torvotra.ae2_texture_updater.utils.FileUtil;
import net.torvotra.ae2_texture_updater.utils.JarExtractor;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class of AE2 Texture Updater mod
 * <p>
 * This class serves as the main entry point for the AE2 Texture Updater mod.
 * It is responsible for initializing the mod, registering configuration,
 * scanning the mod list, triggering downloads, and managing the update process.
 */
@Mod("ae2_texture_updater")
public class AE2TextureUpdater {

    /**
     * The mod ID used to identify the mod within the Minecraft modding framework.
     */
    public static final String MODID = "ae2_texture_updater";

    /**
     * Logger used for logging information, warnings, and errors during the mod's execution.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("AE2TextureUpdater");

    /**
     * The configuration object for the mod, containing user preferences and settings.
     */
    public static ModConfig CONFIG;

    /**
     * Constructor for the AE2 Texture Updater mod.
     * <p>
     * Initializes the mod, registers the configuration, and starts the update process
     * based on the user's configured trigger mode.
     *
     * @param context The context for the Forge Java mod load, providing access to the FML environment.
     */
    public AE2TextureUpdater(FMLJavaModLoadingContext context) {
        // Registration has to come first, because the next line fetches the holder for this same
        // class. The config it returns is kept in the static CONFIG, which every later step reads:
        // the trigger mode, the add, modify and delete lists, and the ModID mappings. The Gson
        // serializer stores that config as JSON.
        AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
        CONFIG = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
        // The factory is a supplier, so a config screen is built only when the client asks for
        // one. Each request builds a fresh AutoConfig screen whose parent is the screen the player
        // came from. The trailing get() resolves the supplier that AutoConfig returns.
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () -> new ConfigScreenHandler.ConfigScreenFactory((mcClient, screen) ->
                AutoConfig.getConfigScreen(ModConfig.class, screen).get()));
        // StartupMessageManager messages and progress bars appear on the early loading screen.
        // That is why each step below reports there as well as to the log and to
        // UserMessageManager.
        StartupMessageManager.addModMessage("AE2 Textures Updater");
        UserMessageManager.info(MessageKey.READY);
        // Every mode except NEVER runs the mod scan. The scan result matters only for
        // ON_MOD_CHANGE, while ON_STARTUP goes on to the download no matter what the scan found.
        if (CONFIG.general.triggerMode != ModConfig.TriggerMode.NEVER) {
            // 扫描游戏内模组以检测游戏环境变化
            ProgressMeter progress1 = StartupMessageManager.addProgressBar(String.format("%s Scanning Mods", "1/5"), 1);
            UserMessageManager.info(MessageKey.CHECK_MODLIST);
            LOGGER.info("Start Scanning Mods");
            // needUpdate is the scan's verdict on whether the mod environment changed. Only the
            // ON_MOD_CHANGE branch of the next condition consults it.
            boolean needUpdate = ModListManager.scanMods();
            progress1.complete();
            LOGGER.info("Scan Mods Completed");
            UserMessageManager.info(MessageKey.CHECK_MODLIST_COMPLETE);
            // 此处模组状态有任何变化时
            if ((needUpdate && CONFIG.general.triggerMode == ModConfig.TriggerMode.ON_MOD_CHANGE) || CONFIG.general.triggerMode == ModConfig.TriggerMode.ON_STARTUP) {
                // Reached when ON_MOD_CHANGE saw a change or when ON_STARTUP is set. In
                // ON_MOD_CHANGE mode with no detected change, control goes to the final else
                // branch with NOT_TRIGGERED instead.
                UserMessageManager.info(MessageKey.HAS_BEEN_TRIGGERED);
                // 开始下载模组
                ProgressMeter progress2 = StartupMessageManager.addProgressBar(String.format("%s Downloading Mods", "2/5"), 100);
                UserMessageManager.info(MessageKey.START_DOWNLOAD_MODS);
                LOGGER.info("Start Downloading Mods");
                // The 100-step bar is handed to the download code to fill. A false result skips
                // extraction only. canContinueOnStep3 is not cleared on that path, so steps 4 and
                // 5 still act on any extracted folder already in the cache.
                boolean canContinue = DownloadManager.startDownload(progress2);
                LOGGER.info("Download Mods Completed");
                UserMessageManager.info(MessageKey.DOWNLOAD_MODS_COMPLETE);
                progress2.complete();
                // 解压
                Path filesDir = ModListManager.CACHE_DIR.resolve("files");
                // An AtomicBoolean is used because the flag is set inside lambdas, which may only
                // capture effectively final locals. It starts true and changes only in the
                // IOException handlers of this step.
                AtomicBoolean canContinueOnStep3 = new AtomicBoolean(true);
                if (canContinue) {
                    // Without a files folder there is nothing to unpack. Step 3 is then skipped
                    // without a message, and its flag stays true.
                    if (filesDir.toFile().exists()) {
                        ProgressMeter progress3 = StartupMessageManager.addProgressBar(String.format("%s Unzipping the Jar", "3/5"), 100);
                        UserMessageManager.info(MessageKey.UNZIP_JAR);
                        LOGGER.info("Start Unzipping the Jar");
                        // 使用 Files.walk 遍历 filesDir 下的所有文件（包括子目录）
                        Path extractedDir = filesDir.getParent().resolve("extracted");
                        // filesDir's parent is the cache folder, so this is the same extracted
                        // folder that later steps reach through CACHE_DIR. It is passed to
                        // FileUtil.cleanDirectory before any jar from this run is unpacked into
                        // it.
                        if (extractedDir.toFile().exists()) {
                            FileUtil.cleanDirectory(extractedDir.toFile());
                        }
                        // Files.walk recurses into subfolders and yields directories as well as
                        // files, and try-with-resources closes the stream. The outer handler
                        // catches an IOException raised when the walk is opened. Errors from a
                        // single jar are caught inside the loop, so the walk moves on to the next
                        // file.
                        try (Stream<Path> stream = Files.walk(filesDir)) {
                            stream.forEach(jarPath -> {
                                // The test uses the file name only, e.g. download_abc.jar passes,
                                // while abc.jar or download_abc.zip is ignored.
                                if (jarPath.toFile().getName().startsWith("download_") && jarPath.toFile().getName().endsWith(".jar")) {
                                    try {
                                        // 获取 jar 包中的子目录
                                        List<String> dirName = JarExtractor.listSubDirectories(jarPath.toFile().getPath(), "assets");
                                        // 过滤掉 'minecraft' 目录
                                        dirName.removeIf(name -> name.equals("minecraft"));
                                        // The ae2 namespace is dropped only when none of textures,
                                        // lang or models sits under assets/ae2. For example, a
                                        // listing of [sounds] makes all three negations true and
                                        // removes ae2, while a listing of [lang] keeps it. On a
                                        // listing error the flag is cleared and the predicate
                                        // returns false, so ae2 stays in the list.
                                        dirName.removeIf(name -> {
                                            if (name.equals("ae2")) {
                                                try {
                                                    List<String> subDirName = JarExtractor.listSubDirectories(jarPath.toFile().getPath(), "assets/ae2");
                                                    return !subDirName.contains("textures") && !subDirName.contains("lang") && !subDirName.contains("models");
                                                } catch (IOException e) {
                                                    LOGGER.error("Error occurred while traversing files, details: {}", e.getMessage());
                                                    UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                    progress3.complete();
                                                    canContinueOnStep3.set(false);
                                                }
                                            }
                                            return false;
                                        });
                                        // 处理过滤后的子目录
                                        for (String subDirName : dirName) {
                                            // Each remaining namespace is unpacked from
                                            // assets/<name> of the jar into the extracted folder.
                                            // Later steps treat every top-level folder of
                                            // extracted as one namespace, e.g. extracted/ae2.
                                            JarExtractor.extractJar(jarPath.toFile().getPath(), "assets/" + subDirName, filesDir.getParent().resolve("extracted").toFile().getPath());
                                        }
                                    } catch (IOException e) {
                                        LOGGER.error("Error occurred while traversing files, details: {}", e.getMessage());
                                        UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                        // A failure on one jar clears the step-3 flag, which later
                                        // blocks packaging. Even so, the walk still goes on to the
                                        // remaining jars.
                                        canContinueOnStep3.set(false);
                                        progress3.complete();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // Reached when the walk over the files folder cannot be opened, so no
                            // jar is unpacked in this run.
                            LOGGER.error("Error occurred while traversing files, details: {}", e.getMessage());
                            UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                            canContinueOnStep3.set(false);
                            progress3.complete();
                        }
                        // The bar is completed and completion is reported even after the error
                        // paths above. Whether the run goes on is decided only by
                        // canContinueOnStep3.
                        progress3.complete();
                        LOGGER.info("Unzip the Jar Completed");
                        UserMessageManager.info(MessageKey.UNZIP_JAR_COMPLETE);
                    }
                } else {
                    // Download failure is only reported here. The flag checked next is not touched
                    // on this branch.
                    StartupMessageManager.addModMessage("Download Mods failed!");
                    UserMessageManager.error(MessageKey.DOWNLOAD_MODS_FAILED);
                }
                // This flag is cleared by failures in step 4 and also when step 3 failed, so step
                // 5 reads one combined verdict.
                AtomicBoolean canContinueOnStep4 = new AtomicBoolean(true);
                // Step 4 runs when extraction reported no error. A skipped extraction also counts
                // as no error here.
                if (canContinueOnStep3.get()) {
                    if (filesDir.getParent().resolve("extracted").toFile().exists()) {
                        // listFiles returns null when the path is not a readable directory. An
                        // empty array still passes, so steps 4 and 5 run even on an empty folder.
                        File[] files = filesDir.getParent().resolve("extracted").toFile().listFiles();
                        if (files != null) {
                            ProgressMeter progress4 = StartupMessageManager.addProgressBar(String.format("%s Modifying Mods", "4/5"), 100);
                            UserMessageManager.info(MessageKey.MODIFY_CONTENT);
                            LOGGER.info("Start Modifying Mods");
                            UserMessageManager.info(MessageKey.CLEANUP_CONTENT);
                            LOGGER.info("Cleaning up all mod asset directories");
                            // Only directories with exactly these names, directly under a
                            // namespace folder, are removed. For example, extracted/ae2/lang goes,
                            // while extracted/ae2/textures/lang stays because only direct children
                            // are checked. Plain files with these names are kept.
                            Set<String> needCleanDir = Set.of("ae2guide", "lang", "blockstates");
                            // Depth 1 yields the extracted folder and its direct children only, so
                            // each directory that survives the filters is one namespace folder.
                            // The root itself is in the stream and is filtered out by path
                            // equality.
                            try (Stream<Path> walk = Files.walk(filesDir.getParent().resolve("extracted"), 1)) {
                                walk
                                        .filter(Files::isDirectory)  // 只保留目录
                                        .filter(modPath -> !modPath.equals(filesDir.getParent().resolve("extracted")))  // 排除根目录本身
                                        .forEach(modDir -> {
                                            String modName = modDir.getFileName().toString();
                                            LOGGER.info("Cleaning: {}", modName);
                                            UserMessageManager.info(MessageKey.CLEANING, modName);
                                            File[] children = modDir.toFile().listFiles();
                                            // A null listing means the folder is gone or
                                            // unreadable, and that namespace is skipped.
                                            if (children == null) return;
                                            for (File child : children) {
                                                String name = child.getName();
                                                try {
                                                    boolean shouldDelete = child.isDirectory() && needCleanDir.contains(name);
                                                    if (shouldDelete) {
                                                        LOGGER.info("Deleted: {}", name);
                                                        UserMessageManager.info(MessageKey.DELETE_FILE, name);
                                                        // 递归删除各模组目录下的指定目录
                                                        try (Stream<Path> childWalk = Files.walk(child.toPath())) {
                                                            // A path always sorts before every path that extends
                                                            // it. Reversing the order therefore puts, say,
                                                            // lang/en_us.json ahead of lang, so every directory
                                                            // is already empty when its own delete runs.
                                                            childWalk
                                                                .sorted(Comparator.reverseOrder())  // 逆序遍历，先删除文件再删除目录
                                                                .forEach(pathToDelete -> {
                                                                    try {
                                                                        // deleteIfExists tolerates a path that is already
                                                                        // gone. A failure on one path clears the flag, but
                                                                        // the remaining paths of the walk are still tried.
                                                                        Files.deleteIfExists(pathToDelete);
                                                                    } catch (IOException e) {
                                                                        LOGGER.error("An error occurred when deleting a file or folder, detail: {}", e.getMessage());
                                                                        UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                                        progress4.complete();
                                                                        canContinueOnStep4.set(false);
                                                                    }
                                                                });
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    // Reached when walking a directory to delete cannot
                                                    // be opened. The flag is cleared, and the loop
                                                    // continues with the next child.
                                                    LOGGER.error("An error occurred when deleting a file or folder, detail: {}", e.getMessage());
                                                    UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                    progress4.complete();
                                                    canContinueOnStep4.set(false);
                                                }
                                            }
                                        });
                            } catch (IOException e) {
                                LOGGER.error("An error occurred when deleting a file or folder, detail: {}", e.getMessage());
                                UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                progress4.complete();
                                canContinueOnStep4.set(false);
                            }
                            UserMessageManager.info(MessageKey.CLEANUP_CONTENT_COMPLETE);
                            LOGGER.info("Start Add Content");
                            UserMessageManager.info(MessageKey.ADD_CONTENT);
                            StartupMessageManager.addModMessage("Start Add Content");
                            // Every add entry needs the assets/ prefix, which is stripped before
                            // the rest is resolved under extracted. For example,
                            // assets/ae2/lang/new.json becomes
                            // <cache>/extracted/ae2/lang/new.json, which step 5 packs back as
                            // assets/ae2/lang/new.json.
                            if (!CONFIG.modify.addContentList.entries.isEmpty()) {
                                for (AddContentEntry entry : CONFIG.modify.addContentList.entries) {
                                    if (entry.getPath().startsWith("assets/")) {
                                        // replaceFirst takes a regular expression, but assets/ has
                                        // no special characters and matches literally. Because of
                                        // the startsWith check just above, the occurrence removed
                                        // is always the leading one.
                                        String strPath = entry.getPath().replaceFirst("assets/", "");
                                        Path path = ModListManager.CACHE_DIR.resolve("extracted").resolve(strPath);
                                        if (!path.getParent().toFile().exists()) {
                                            // Missing parent folders are created so a file can be
                                            // added to a namespace or subfolder that extraction
                                            // did not produce. The mkdirs result is not checked,
                                            // so a failure there shows up as an IOException from
                                            // createFile.
                                            path.getParent().toFile().mkdirs();
                                        }
                                        // Add never overwrites. A directory at the path or an
                                        // existing file only gives a warning, and only a missing
                                        // path is created and filled.
                                        if (!path.toFile().isDirectory()) {
                                            if (!path.toFile().exists()) {
                                                try {
                                                    Files.createFile(path);
                                                    // writeString encodes the configured text as UTF-8.
                                                    Files.writeString(path, entry.getAddContent());
                                                } catch (IOException e) {
                                                    LOGGER.error("Error creating or writing files, details: {}", e.getMessage());
                                                    UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                    progress4.complete();
                                                    // A failed write clears the flag, so this build is
                                                    // not packaged. Later entries and the modify, delete
                                                    // and mapping phases still run.
                                                    canContinueOnStep4.set(false);
                                                }
                                            } else
                                            {
                                                LOGGER.warn("The file already exists");
                                                UserMessageManager.warning(MessageKey.FILE_ALREADY_EXISTS);
                                            }
                                        } else {
                                            LOGGER.warn("You can only add new files");
                                            UserMessageManager.warning(MessageKey.ADD_ALREADY_EXISTS_FILE_WARN);
                                        }
                                    } else {
                                        LOGGER.warn("You can only add files in the assets directory");
                                        UserMessageManager.warning(MessageKey.ADD_NOT_IN_ASSETS_DIR_FILE_WARN);
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.info("No content to add");
                                UserMessageManager.info(MessageKey.NO_CONTENT_TO_ADD);
                                StartupMessageManager.addModMessage("No content to add");
                            }
                            StartupMessageManager.addModMessage("Add Content Completed");
                            LOGGER.info("Add Content Completed");
                            UserMessageManager.info(MessageKey.ADD_CONTENT_COMPLETE);
                            // The step-4 bar has a total of 100, so the phases move it in
                            // quarters: 25 after add, 50 after modify and 75 after delete.
                            progress4.setAbsolute(25);
                            LOGGER.info("Start Modify Content");
                            UserMessageManager.info(MessageKey.MODIFY);
                            StartupMessageManager.addModMessage("Start Modify Content");
                            if (!CONFIG.modify.modifyContentList.entries.isEmpty()) {
                                for (ModifyContentEntry entry : CONFIG.modify.modifyContentList.entries) {
                                    // Modify uses the same assets/ prefix rule and path mapping as
                                    // add, but only rewrites a file that already exists.
                                    if (entry.getPath().startsWith("assets/")) {
                                        String strPath = entry.getPath().replaceFirst("assets/", "");
                                        Path path = ModListManager.CACHE_DIR.resolve("extracted").resolve(strPath);
                                        // Parent folders are created here even though modify needs
                                        // an existing file. An entry naming a missing file
                                        // therefore leaves empty folders behind, and step 5 packs
                                        // them as directory entries.
                                        if (!path.getParent().toFile().exists()) {
                                            path.getParent().toFile().mkdirs();
                                        }
                                        if (!path.toFile().isDirectory()) {
                                            if (path.toFile().exists()) {
                                                try {
                                                    // TRUNCATE_EXISTING drops the old bytes first, so
                                                    // the configured text replaces the whole file. For
                                                    // example, 100 old bytes overwritten by 40 leave a
                                                    // 40-byte file with no leftover tail.
                                                    Files.writeString(path, entry.getModifyContent(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                                                } catch (IOException e) {
                                                    UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                    LOGGER.error("Error creating or writing files, details: {}", e.getMessage());
                                                    progress4.complete();
                                                    // As with add, a failed write blocks packaging while
                                                    // the remaining entries and phases continue.
                                                    canContinueOnStep4.set(false);
                                                }
                                            } else
                                            {
                                                LOGGER.warn("The file does not exist");
                                                UserMessageManager.warning(MessageKey.FILE_NOT_EXISTS);
                                            }
                                        } else {
                                            LOGGER.warn("You can only modify the file");
                                            UserMessageManager.warning(MessageKey.MODIFY_DIR_WARN);
                                        }
                                    } else {
                                        LOGGER.warn("You can only modify files in the assets directory");
                                        UserMessageManager.warning(MessageKey.MODIFY_NOT_IN_ASSETS_DIR_FILE_WARN);
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.info("No content to modify");
                                StartupMessageManager.addModMessage("No content to modify");
                                UserMessageManager.info(MessageKey.NO_CONTENT_TO_MODIFY);
                            }
                            StartupMessageManager.addModMessage("Modify Content Completed");
                            LOGGER.info("Modify Content Completed");
                            UserMessageManager.info(MessageKey.MODIFY_COMPLETE);
                            progress4.setAbsolute(50);
                            LOGGER.info("Start Delete Content");
                            UserMessageManager.info(MessageKey.DELETE_CONTENT);
                            StartupMessageManager.addModMessage("Start Delete Content");
                            if (!CONFIG.modify.deleteContentList.entries.isEmpty()) {
                                for (DeleteContentEntry entry : CONFIG.modify.deleteContentList.entries) {
                                    // Delete uses the same assets/ prefix rule and path mapping as
                                    // add and modify.
                                    if (entry.getPath().startsWith("assets/")) {
                                        String strPath = entry.getPath().replaceFirst("assets/", "");
                                        Path path = ModListManager.CACHE_DIR.resolve("extracted").resolve(strPath);
                                        if (!path.getParent().toFile().exists()) {
                                            path.getParent().toFile().mkdirs();
                                        }
                                        // A file is removed directly, while a directory is removed
                                        // with everything under it. A missing path only gives a
                                        // warning.
                                        if (path.toFile().exists()) {
                                            try {
                                                if (path.toFile().isFile()) {
                                                    // 删除文件
                                                    Files.delete(path);
                                                } else {
                                                    // 删除文件夹中的所有文件及其子文件夹
                                                    if (path.toFile().exists()) {
                                                        try (Stream<Path> walk = Files.walk(path)) {
                                                            // Children are deleted before their parent for the
                                                            // same ordering reason as in the cleanup above, so
                                                            // the directory itself is deleted last.
                                                            walk.sorted(Comparator.reverseOrder()).forEach(subPath -> {
                                                                try {
                                                                    // Errors here are reported and the walk continues.
                                                                    // canContinueOnStep4 is changed only by the outer
                                                                    // handler below.
                                                                    Files.delete(subPath);
                                                                } catch (IOException e) {
                                                                    UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                                    LOGGER.error("An error occurred when deleting a file or folder, detail: {}", e.getMessage());
                                                                    progress4.complete();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            } catch (IOException e) {
                                                // Reached when deleting a single file fails or when
                                                // the walk over a directory cannot be opened.
                                                UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                LOGGER.error("An error occurred when deleting a file or folder, detail: {}", e.getMessage());
                                                progress4.complete();
                                                canContinueOnStep4.set(false);
                                            }
                                        } else
                                        {
                                            LOGGER.warn("The file does not exist");
                                            UserMessageManager.warning(MessageKey.FILE_NOT_EXISTS);
                                        }
                                    } else {
                                        LOGGER.warn("You can only delete files or directories in the assets directory");
                                        UserMessageManager.warning(MessageKey.DELETE_NOT_IN_ASSETS_DIR_FILE_WARN);
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.info("No content to delete");
                                StartupMessageManager.addModMessage("No content to delete");
                                UserMessageManager.info(MessageKey.NO_CONTENT_TO_DELETE);
                            }
                            StartupMessageManager.addModMessage("Delete Content Completed");
                            UserMessageManager.info(MessageKey.DELETE_CONTENT_COMPLETE);
                            LOGGER.info("Delete Content Completed");
                            progress4.setAbsolute(75);
                            LOGGER.info("Start mapping ModID");
                            UserMessageManager.info(MessageKey.MAPPING_MODID);
                            StartupMessageManager.addModMessage("Start mapping ModID");
                            if (!CONFIG.general.modIdMapping.entries.isEmpty()) {
                                // The old IDs are copied out first so each one can be looked up
                                // again in the entries. A repeated old ID appears twice in this
                                // list and is processed twice.
                                List<String> modIds = Lists.newArrayList();
                                CONFIG.general.modIdMapping.entries.forEach(entry -> modIds.add(entry.getOldModId()));
                                for (String oldModId : modIds) {
                                    // A mapping applies only when a loaded mod reports the old ID.
                                    // Otherwise the entry is skipped with MODID_NOT_FOUND and
                                    // nothing in extracted is moved.
                                    if (ModList.get().getMods().stream()
                                            .filter(iModInfo -> iModInfo.getModId().equals(oldModId))
                                            .distinct().findAny().isPresent()) {
                                        // This takes the first entry with this old ID. Every ID in
                                        // modIds came from an entry, so a match always exists.
                                        String newModId = CONFIG.general.modIdMapping.entries.stream()
                                                .filter(entry -> entry.getOldModId().equals(oldModId))
                                                .findFirst()
                                                .map(ModIdMappingEntry::getNewModId)
                                                .orElseThrow(() -> new IllegalStateException(
                                                        String.format("No ModID mapping found for '%s'. Please configure it in the config file.", oldModId)
                                                ));
                                        LOGGER.info("Find the new ModID for Mod {} and start the replacement", oldModId);
                                        StartupMessageManager.addModMessage(String.format("Find the new ModID for Mod %s and start the replacement", oldModId));
                                        LOGGER.info("Applying ModID mapping: {} -> {}", newModId, oldModId);
                                        UserMessageManager.info(MessageKey.APPLY_MODID, newModId, oldModId);
                                        // The downloaded assets sit in the folder named after the
                                        // new ID. They are moved to the folder named after the old
                                        // ID, which step 5 packs as assets/<old ID>.
                                        Path sourcePath = ModListManager.CACHE_DIR.resolve("extracted").resolve(newModId);
                                        // A missing source folder clears the flag and moves on to
                                        // the next mapping. A second entry for the same old ID
                                        // also ends here, because the first pass already moved the
                                        // folder away.
                                        if (!sourcePath.toFile().exists()) {
                                            LOGGER.error("No source mod found, possibly the mod download failed");
                                            UserMessageManager.info(MessageKey.UNABLE_TO_FIND_SOURCE_MOD_FILE);
                                            StartupMessageManager.addModMessage("No source mod found, possibly the mod download failed");
                                            progress4.complete();
                                            canContinueOnStep4.set(false);
                                            continue;
                                        }
                                        Path targetPath = ModListManager.CACHE_DIR.resolve("extracted").resolve(oldModId);
                                        try {
                                            // 移动目录
                                            Files.createDirectories(targetPath.getParent());
                                            // deleteIfExists removes only a file or an empty
                                            // directory. A non-empty target folder throws here and
                                            // ends in the IOException handler below.
                                            Files.deleteIfExists(targetPath);
                                            // For directories, REPLACE_EXISTING replaces only an
                                            // empty target. For example, moving extracted/newid to
                                            // extracted/oldid is a rename within the same parent
                                            // folder.
                                            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                                            LOGGER.info("Moved directory: {} -> {}", newModId, oldModId);
                                            UserMessageManager.info(MessageKey.MOVE_DIR, newModId, oldModId);
                                            // 替换文件内容
                                            String[] extensions = {".json", ".mcmeta"};
                                            // Only .json and .mcmeta files under the moved folder
                                            // are rewritten, and textures and other files keep
                                            // their bytes. Returning TERMINATE from the visitor
                                            // ends the whole walk, not just this folder.
                                            Files.walkFileTree(targetPath, new SimpleFileVisitor<>() {
                                                @Override
                                                @NotNull
                                                public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
                                                    // 检查文件名是否以指定的后缀结尾
                                                    String fileName = file.toString();
                                                    boolean shouldProcess = false;
                                                    for (String ext : extensions) {
                                                        // The suffix test runs on the full path string, e.g.
                                                        // models/block/x.json matches and
                                                        // models/block/x.json.bak does not.
                                                        if (fileName.endsWith(ext)) {
                                                            shouldProcess = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!shouldProcess) {
                                                        return FileVisitResult.CONTINUE;
                                                    }
                                                    try {
                                                        // readString decodes as UTF-8 and throws on
                                                        // malformed input, which lands in the handler below.
                                                        // replaceAll then treats newModId as a regular
                                                        // expression and oldModId as a replacement string in
                                                        // which dollar signs and backslashes are special.
                                                        // With new ID newid and old ID oldid, newid:block/x
                                                        // becomes oldid:block/x, and every occurrence is
                                                        // replaced, including ones inside longer words.
                                                        String content = Files.readString(file);

                                                        // 替换 ModID：新ModID -> 旧ModID
                                                        String newContent = content.replaceAll(newModId, oldModId);

                                                        // 只有在内容有变化时才写入
                                                        if (!content.equals(newContent)) {
                                                            // Unchanged files are not rewritten, so their
                                                            // modification times stay as extracted. Step 5
                                                            // copies those times into the zip.
                                                            Files.writeString(file, newContent);
                                                        }
                                                    } catch (IOException e) {
                                                        UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                                        AE2TextureUpdater.LOGGER.error("Failed to apply ModID: {}", e.getMessage());
                                                        progress4.complete();
                                                        canContinueOnStep4.set(false);
                                                        // The walk stops here; packaging is already blocked.
                                                        return FileVisitResult.TERMINATE;
                                                    }
                                                    return FileVisitResult.CONTINUE;
                                                }
                                            });
                                        } catch (IOException e) {
                                            // Reached when creating the parent folder, deleting
                                            // the target, moving or walking fails.
                                            UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                            AE2TextureUpdater.LOGGER.error("Failed to apply ModID: {}", e.getMessage());
                                            progress4.complete();
                                            canContinueOnStep4.set(false);
                                            // Like a missing source folder, a failed mapping blocks
                                            // packaging, and the remaining mappings are still tried.
                                        }
                                    } else {
                                        // No loaded mod has this old ID, so its assets stay under
                                        // the new ID's folder and are packed there.
                                        LOGGER.info("The {} mod not found, skip!", oldModId);
                                        UserMessageManager.info(MessageKey.MODID_NOT_FOUND);
                                        StartupMessageManager.addModMessage(String.format("The %s mod not found, skip!", oldModId));
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.info("No ModIDs need to be mapped");
                                UserMessageManager.info(MessageKey.NO_MODIDS_TO_MAP);
                                StartupMessageManager.addModMessage("No ModIDs need to be mapped");
                            }
                            LOGGER.info("Map ModID Completed");
                            UserMessageManager.info(MessageKey.MAP_MODID_COMPLETE);
                            StartupMessageManager.addModMessage("Map ModID Completed");
                            LOGGER.info("Modify Mods Completed");
                            UserMessageManager.info(MessageKey.MODIFY_CONTENT_COMPLETE);
                        } else {
                            LOGGER.warn("No extracted mod found");
                            UserMessageManager.warning(MessageKey.NO_EXTRACTED_MOD_FOUND);
                        }
                    } else {
                        LOGGER.warn("Could not find extracted mods directory");
                        UserMessageManager.warning(MessageKey.NO_EXTRACTED_MOD_FOUND);
                    }
                } else {
                    StartupMessageManager.addModMessage("Error unzipping Jar");
                    UserMessageManager.error(MessageKey.ERROR_ON_EXTRACTED_JAR);
                    // Here step 3 reported an error, so the combined flag is cleared. Step 5 then
                    // also reports ERROR_ON_MODIFY_CONTENT.
                    canContinueOnStep4.set(false);
                }

                // 第五步：打包
                if (canContinueOnStep4.get()) {
                    // Packaging runs only when step 4 kept its flag. A failed step 3 clears it too, so a
                    // partly extracted pack is never installed.
                    if (filesDir.getParent().resolve("extracted").toFile().exists()) {
                        // The extracted folder is checked again because step 4 may have been
                        // skipped, for a missing folder, while the flag stayed true.
                        File[] files = filesDir.getParent().resolve("extracted").toFile().listFiles();
                        if (files != null) {
                            ProgressMeter progress5 = StartupMessageManager.addProgressBar(String.format("%s Packaging Files", "5/5"), 100);
                            UserMessageManager.info(MessageKey.PACK_RESOURCEPACK);
                            LOGGER.info("Start Packaging Files");
                            try {
                                // The zip is first built in the cache folder and copied to
                                // resourcepacks only after it is finished. Any zip left from an
                                // earlier run is removed first.
                                Path zipFilePath = filesDir.getParent().resolve("AE2_Texture_Updater.zip");
                                Files.deleteIfExists(zipFilePath);
                                // Closing the writer at the end of this block writes the zip's
                                // central directory. That is why the existence check and the copy
                                // come only after the block.
                                try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
                                    // assets 文件夹路径
                                    Path assetsPath = filesDir.getParent().resolve("extracted");
                                    // 在zip中，添加pack.mcmeta文件，确保可以被游戏识别为资源包
                                    // 1. 创建json参数
                                    Gson gson = new Gson();
                                    JsonObject root = new JsonObject();
                                    // 2. 创建pack对象
                                    JsonObject pack = new JsonObject();
                                    // pack.mcmeta sits at the zip root with a pack object holding
                                    // pack_format and description. The game reads this file to
                                    // list the zip as a resource pack. Gson renders it as compact
                                    // JSON, and it is written as UTF-8 bytes.
                                    pack.addProperty("pack_format", 15);
                                    pack.addProperty("description", "This package is automatically generated by AE2 Texture Updater to update AE2's materials\nBy ModAuthor");
                                    root.add("pack", pack);
                                    // 3. 写入文件
                                    ZipEntry mcmetaEntry = new ZipEntry("pack.mcmeta");
                                    // This entry gets the packing time, while asset entries below
                                    // keep their files' own times.
                                    mcmetaEntry.setTime(System.currentTimeMillis());
                                    zos.putNextEntry(mcmetaEntry);
                                    zos.write(gson.toJson(root).getBytes(StandardCharsets.UTF_8));
                                    zos.closeEntry();
                                    // This return leaves the constructor at once.
                                    // try-with-resources still closes a zip holding only
                                    // pack.mcmeta, but nothing is copied to resourcepacks and no
                                    // completion message is sent.
                                    if (!Files.exists(assetsPath) || !Files.isDirectory(assetsPath)) {
                                        UserMessageManager.warning(MessageKey.NO_EXTRACTED_MOD_FOUND);
                                        LOGGER.warn("extracted directory not found: {}", assetsPath);
                                        return;
                                    }

                                    // 遍历 assets 文件夹及其子文件夹
                                    Files.walkFileTree(assetsPath, new SimpleFileVisitor<>() {
                                        // preVisitDirectory runs before the files of a directory,
                                        // so each folder's entry comes before the entries inside
                                        // it. The extracted folder maps to assets/ in the archive,
                                        // which is where resource packs keep their namespaces.
                                        @Override
                                        @NotNull
                                        public FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
                                            // 如果是 assets 目录本身，跳过
                                            if (dir.equals(assetsPath)) {
                                                return FileVisitResult.CONTINUE;
                                            }

                                            // The root is skipped above because its relative path
                                            // is empty and would give the name assets//. Other
                                            // folders get forward slashes, as zip entry names
                                            // require, e.g. a Windows path ae2\textures yields
                                            // assets/ae2/textures/.
                                            Path relativeToAssets = assetsPath.relativize(dir);
                                            String entryName = "assets/" + relativeToAssets.toString().replace('\\', '/') + "/";

                                            // 添加目录条目
                                            ZipEntry entry = new ZipEntry(entryName);
                                            // The trailing slash marks a directory entry, which
                                            // carries no data, so it is closed straight away.
                                            zos.putNextEntry(entry);
                                            zos.closeEntry();

                                            LOGGER.debug("Adding directory: {}", entryName);
                                            return FileVisitResult.CONTINUE;
                                        }

                                        @Override
                                        @NotNull
                                        public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                                            // 计算相对于 assets 的路径
                                            Path relativeToAssets = assetsPath.relativize(file);
                                            // This uses the same mapping as for directories but
                                            // without the trailing slash, e.g.
                                            // extracted/ae2/textures/block/x.png becomes
                                            // assets/ae2/textures/block/x.png.
                                            String entryName = "assets/" + relativeToAssets.toString().replace('\\', '/');
                                            // 创建 ZIP 条目
                                            ZipEntry entry = new ZipEntry(entryName);
                                            // The entry keeps the file's own modification time
                                            // instead of the time of packing.
                                            entry.setLastModifiedTime(Files.getLastModifiedTime(file));

                                            zos.putNextEntry(entry);
                                            // Files.copy streams the file into the open entry
                                            // without closing zos, and closeEntry then ends the
                                            // entry before the next putNextEntry.
                                            Files.copy(file, zos);
                                            zos.closeEntry();

                                            LOGGER.debug("Adding file: {}", entryName);
                                            return FileVisitResult.CONTINUE;
                                        }

                                        @Override
                                        @NotNull
                                        public FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                                            // A file that cannot be read is reported and left out
                                            // of the zip. The walk goes on, and the resulting zip
                                            // is still installed.
                                            LOGGER.error("Failed to access: {}", file, exc);
                                            UserMessageManager.error(MessageKey.UNKNOWN_ERROR, exc.getMessage());
                                            return FileVisitResult.CONTINUE; // 继续处理其他文件
                                        }
                                    });
                                }
                                // The check reads the cache zip through CACHE_DIR, which is the
                                // same file written above through filesDir's parent.
                                if (ModListManager.CACHE_DIR.resolve("AE2_Texture_Updater.zip").toFile().exists()) {
                                    // mkdir creates only the last folder, resourcepacks, inside
                                    // the game directory.
                                    Path resPath = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
                                    if (!resPath.toFile().exists()) {
                                        resPath.toFile().mkdir();
                                    }
                                    // The installed pack always has the same name, so each
                                    // successful run replaces the one installed before.
                                    Files.deleteIfExists(resPath.resolve("AE2_Texture_Updater.zip"));
                                    Files.copy(ModListManager.CACHE_DIR.resolve("AE2_Texture_Updater.zip"), resPath.resolve("AE2_Texture_Updater.zip"), StandardCopyOption.REPLACE_EXISTING);
                                }
                                else {
                                    LOGGER.warn("Unable to package files");
                                    UserMessageManager.error(MessageKey.UNABLE_TO_PACKING_FILES);
                                }
                            } catch (IOException e) {
                                // This catch does not return, so after completing the bar the
                                // completion log and message below still run.
                                UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
                                LOGGER.error("Error while packaging files, detail: {}", e.getMessage());
                                progress5.complete();
                            }
                            LOGGER.info("Package Files Completed");
                            UserMessageManager.info(MessageKey.PACK_RESOURCEPACK_COMPLETE);
                            // Also reached after the error path above, where the bar was already
                            // completed.
                            progress5.complete();
                        } else {
                            LOGGER.warn("No extracted mod found");
                            UserMessageManager.warning(MessageKey.NO_EXTRACTED_MOD_FOUND);
                        }
                    } else {
                        // 提取jar包时出错
                        StartupMessageManager.addModMessage("Error unzipping Jar");
                        // Reached when the extracted folder is missing at packing time, which also
                        // covers a run in which nothing was downloaded or extracted.
                        UserMessageManager.error(MessageKey.ERROR_ON_EXTRACTED_JAR);
                    }
                } else {
                    // 修改Content过程中出错
                    StartupMessageManager.addModMessage("An error occurred while modifying content");
                    // Reached whenever the combined flag is clear, whether the error came from
                    // extraction or from the edits in step 4.
                    UserMessageManager.error(MessageKey.ERROR_ON_MODIFY_CONTENT);
                }
            } else
            {
                // In ON_MOD_CHANGE mode with no detected change nothing is downloaded or rebuilt,
                // and any previously installed pack stays as it is.
                StartupMessageManager.addModMessage("No changes were found in the mod environment or errors occurred during detection");
                UserMessageManager.info(MessageKey.NOT_TRIGGERED);
            }
        } else
        {
            StartupMessageManager.addModMessage("Since the trigger mode is selected to never trigger, the update will not be triggered this time");
            // With NEVER, not even the mod scan runs, so nothing under the cache or resourcepacks
            // folder is touched.
            UserMessageManager.info(MessageKey.NOT_TRIGGERED);
        }
    }
}
