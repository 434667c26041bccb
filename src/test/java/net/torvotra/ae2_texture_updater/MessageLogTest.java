/*
 * Checks the user message log kept in the cache. At the first message the previous
 * user_message.json is gzipped into logs under a timestamped name, archives beyond 15 are deleted
 * oldest first, and the current file holds only this run's messages. The setup records the archive
 * list and the messages right after that first message, before the other tests add messages or
 * delete archives. The other tests cover deleting every archive, recording from several threads
 * and reading a truncated file.
 */
package net.torvotra.ae2_texture_updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.torvotra.ae2_texture_updater.message.MessageKey;
import net.torvotra.ae2_texture_updater.message.UserMessageManager;

/** Job 12: each start's messages, the previous file archived, at most 15 archives. */
class MessageLogTest {
    private static Path logs;
    private static List<Path> archivesAfterStart;
    private static JsonArray messagesAfterStart;

    /**
     * Lists only .gz files, sorted by path so the order is the same on every run.
     */
    private static List<Path> archives() throws Exception {
        try (Stream<Path> files = Files.list(logs)) {
            return files.filter(p -> p.toString().endsWith(".gz")).sorted().toList();
        }
    }

    @BeforeAll
    static void startWithAPreviousFileAndSixteenArchives() throws Exception {
        logs = TestGame.cache().resolve("logs");
        TestGame.write(TestGame.cache().resolve("user_message.json"), "[\"previous start\"]");
        // Sixteen archives, old10 to old25, with modification times 1,000 seconds apart, so old10
        // is the oldest by time.
        for (int i = 0; i < 16; i++) {
            Path old = TestGame.write(logs.resolve("user_message_old" + (10 + i) + ".json.gz"), "old");
            Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000L * (i + 1)));
        }
        // The first message of the run is expected to archive the previous file, so the archives
        // and messages are captured straight after it.
        UserMessageManager.info(MessageKey.READY);
        archivesAfterStart = archives();
        messagesAfterStart = UserMessageManager.loadMessages();
    }

    @Test
    void thePreviousFileIsArchivedAndTheOldestArchivesGo() throws Exception {
        // 16 old archives plus the new one make 17; keeping 15 removes old10 and old11, the two
        // oldest by modification time.
        assertEquals(15, archivesAfterStart.size());
        assertFalse(archivesAfterStart.contains(logs.resolve("user_message_old10.json.gz")), "oldest deleted");
        assertFalse(archivesAfterStart.contains(logs.resolve("user_message_old11.json.gz")));
        // The new archive's name carries a date, a time and milliseconds, and it must hold the
        // previous file's exact text.
        Path archived = archivesAfterStart.stream().filter(p -> p.getFileName().toString()
                .matches("user_message_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.\\d{3}\\.json\\.gz")).findFirst().orElseThrow();
        try (InputStream in = new GZIPInputStream(Files.newInputStream(archived))) {
            assertEquals("[\"previous start\"]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(1, messagesAfterStart.size(), "this start's messages only");
        assertEquals("message.ae2_texture_updater.ready", messagesAfterStart.get(0).getAsJsonObject().get("key").getAsString());
    }

    @Test
    void cleanAllOldLogsDeletesEveryArchiveAndKeepsTheMessages() throws Exception {
        // An extra archive whose name has no timestamp shows that every .gz file is removed, not
        // only timestamped ones.
        TestGame.write(logs.resolve("user_message_extra.json.gz"), "x");
        UserMessageManager.cleanAllOldLogs();
        assertTrue(archives().isEmpty());
        assertTrue(Files.exists(TestGame.cache().resolve("user_message.json")));
    }

    @Test
    void messagesRecordedOnSeveralThreadsAreAllKept() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<>();
        // Four threads record 100 messages each; all 400 delete_file messages must be in the file,
        // so no write may lose another thread's.
        for (int t = 0; t < 4; t++) {
            done.add(threads.submit(() -> {
                for (int i = 0; i < 100; i++) {
                    UserMessageManager.info(MessageKey.DELETE_FILE, i);
                }
            }));
        }
        for (Future<?> future : done) {
            future.get();
        }
        threads.shutdown();
        assertEquals(400, UserMessageManager.loadMessages().asList().stream()
                .filter(m -> m.getAsJsonObject().get("key").getAsString().endsWith(".delete_file")).count());
    }

    @Test
    void aTruncatedMessageFileLoadsAsNoMessages() {
        // A JSON array cut off partway must load as an empty array rather than throw.
        TestGame.write(TestGame.cache().resolve("user_message.json"), "[{\"timestamp\": \"2026-");
        assertEquals(new JsonArray(), UserMessageManager.loadMessages());
    }
}
