/*
 * Keeps a session log of user-facing messages as JSON: each info, success, warning or error call
 * builds an entry with a timestamp, lower-case type, translation key and stringified arguments,
 * appends it to an in-memory list and rewrites the whole list to user_message.json in the cache
 * directory. The first record call runs init, which gzips the previous session's file into the
 * logs folder and prunes that folder to fifteen archives. loadMessages reads the current file
 * back, and cleanAllOldLogs empties the archive folder.
 */
package net.torvotra.ae2_texture_updater.message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import net.torvotra.ae2_texture_updater.download.ModListManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserMessageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("AE2TextureUpdater-MessageManager");
    /**
     * Pretty-printed output; the same instance also parses the file in loadMessages.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Uses the system default zone, both for entry timestamps and for archive file names.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    private static final int MAX_LOG_FILES_COUNT = 15;

    private static final Path MESSAGE_FILE_PATH = ModListManager.CACHE_DIR.resolve("user_message.json");
    private static final Path ARCHIVE_DIR = ModListManager.CACHE_DIR.resolve("logs");

    /**
     * Holds only this session's entries, because init moves the previous file away before the
     * first save; it is guarded by the class lock shared with saveToFile.
     */
    private static final List<JsonObject> messageCache = new ArrayList<>();

    /**
     * Set only after init completes without an IOException, so a failed init is retried on the
     * next record call.
     */
    private static boolean initialized = false;

    // Archives the previous session's message file and prunes old archives
    private static synchronized void init() {
        if (initialized) return;

        try {
            if (!Files.exists(ARCHIVE_DIR)) {
                Files.createDirectories(ARCHIVE_DIR);
            }

            if (Files.exists(MESSAGE_FILE_PATH) && Files.isRegularFile(MESSAGE_FILE_PATH)) {
                // Colons become hyphens and the space becomes an underscore, so a time such as
                // 12:30:05.250 appears as 12-30-05.250 in the archive name, avoiding characters
                // some file systems reject.
                String timestamp = FORMATTER.format(Instant.now())
                        .replace(":", "-")
                        .replace(" ", "_");
                String archiveName = "user_message_" + timestamp + ".json.gz";
                Path archivePath = ARCHIVE_DIR.resolve(archiveName);

                compressFile(MESSAGE_FILE_PATH, archivePath);
                LOGGER.info("Archived old log: {}", archivePath);

                // The source is deleted only after compression returns; if compressFile throws,
                // the old file stays and the catch below skips the pruning.
                Files.delete(MESSAGE_FILE_PATH);
            }

            cleanOldLogs();
            initialized = true;

        } catch (IOException e) {
            LOGGER.error("Failed to initialize log system: {}", e.getMessage());
        }
    }

    private static void cleanOldLogs() throws IOException {
        if (!Files.exists(ARCHIVE_DIR)) {
            return;
        }

        // Only regular files ending in .gz count as archives, sorted oldest modification time
        // first.
        try (Stream<Path> stream = Files.list(ARCHIVE_DIR)) {
            List<Path> logFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".gz"))
                    .sorted(Comparator.comparingLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            // A file whose time cannot be read sorts last, so it is never among
                            // the ones deleted.
                            return Long.MAX_VALUE;
                        }
                    }))
                    .toList();

            // With 18 archives, toDelete is 18 - 15 = 3, so the first three (oldest) entries are
            // removed and fifteen remain; with 15 or fewer nothing is deleted.
            int toDelete = logFiles.size() - MAX_LOG_FILES_COUNT;
            if (toDelete > 0) {
                LOGGER.info("Found {} log files, cleaning {} old ones...", logFiles.size(), toDelete);
                for (int i = 0; i < toDelete; i++) {
                    Path oldFile = logFiles.get(i);
                    Files.delete(oldFile);
                    LOGGER.info("Deleted old log: {}", oldFile.getFileName());
                }
            }
        }
    }

    /**
     * Copies in 8 KB chunks; closing the try-with-resources closes the gzip stream, which writes
     * the gzip trailer to the target.
     */
    private static void compressFile(Path source, Path target) throws IOException {
        try (InputStream is = new BufferedInputStream(Files.newInputStream(source));
             OutputStream os = new BufferedOutputStream(
                     new GZIPOutputStream(Files.newOutputStream(target)))) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }

    /**
     * Deletes every .gz archive regardless of the fifteen-file cap; an IOException on one delete
     * stops the loop and is only logged.
     */
    public static void cleanAllOldLogs() {
        try {
            if (!Files.exists(ARCHIVE_DIR)) {
                return;
            }

            try (Stream<Path> stream = Files.list(ARCHIVE_DIR)) {
                List<Path> logFiles = stream
                        .filter(Files::isRegularFile)
                        .filter(p -> p.toString().endsWith(".gz"))
                        .sorted(Comparator.comparingLong(p -> {
                            try {
                                return Files.getLastModifiedTime(p).toMillis();
                            } catch (IOException e) {
                                return Long.MAX_VALUE;
                            }
                        }))
                        .toList();

                if (!logFiles.isEmpty()) {
                    for (Path logFile : logFiles) {
                        Files.delete(logFile);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to clean old logs: {}", e.getMessage());
        }
    }

    private static void record(MessageType messageType, MessageKey messageKey, Object... args) {
        if (!initialized) {
            init();
        }

        // The enum constant name is lower-cased, so a constant named FOO_BAR gives
        // message.ae2_texture_updater.foo_bar.
        String translationKey = "message.ae2_texture_updater." + messageKey.name().toLowerCase(Locale.ROOT);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", FORMATTER.format(Instant.now()));
        jsonObject.addProperty("type", messageType.name().toLowerCase(Locale.ROOT));
        jsonObject.addProperty("key", translationKey);

        // With no arguments the entry has no args property at all; a null argument is stored as
        // the text "null" rather than a JSON null.
        if (args != null && args.length > 0) {
            JsonArray argsArray = new JsonArray();
            for (Object arg : args) {
                if (arg != null) {
                    argsArray.add(arg.toString());
                } else {
                    argsArray.add("null");
                }
            }
            jsonObject.add("args", argsArray);
        }

        // The same lock as saveToFile, so no message is added while the cache is being written.
        synchronized (UserMessageManager.class) {
            messageCache.add(jsonObject);
        }

        // Every record rewrites the whole file, so the file always mirrors the full cache at the
        // cost of writing all entries each time.
        saveToFile();
    }

    private static synchronized void saveToFile() {
        try {
            // Recreates the cache directory if it was removed since init.
            if (!Files.exists(MESSAGE_FILE_PATH.getParent())) {
                Files.createDirectories(MESSAGE_FILE_PATH.getParent());
            }
            Files.writeString(MESSAGE_FILE_PATH, GSON.toJson(messageCache));
        } catch (IOException e) {
            LOGGER.error("Failed to save messages: {}", e.getMessage());
        }
    }

    /**
     * Returns an empty array when the file is missing, blank, unreadable or not valid JSON, so
     * callers never see an exception from here.
     */
    public static JsonArray loadMessages() {
        if (!Files.exists(MESSAGE_FILE_PATH)) {
            return new JsonArray();
        }
        try {
            String content = Files.readString(MESSAGE_FILE_PATH);
            if (content == null || content.trim().isEmpty()) {
                return new JsonArray();
            }
            return GSON.fromJson(content, JsonArray.class);
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load messages: {}", e.getMessage());
            return new JsonArray();
        }
    }

    /**
     * The four public methods differ only in the MessageType passed to record.
     */
    public static void info(MessageKey messageKey, Object... args) {
        record(MessageType.INFO, messageKey, args);
    }

    public static void success(MessageKey messageKey, Object... args) {
        record(MessageType.SUCCESS, messageKey, args);
    }

    public static void warning(MessageKey messageKey, Object... args) {
        record(MessageType.WARNING, messageKey, args);
    }

    public static void error(MessageKey messageKey, Object... args) {
        record(MessageType.ERROR, messageKey, args);
    }
}
