/*
 * Runs URL lookups and the full download step against CurseForge- and Modrinth-shaped sites that
 * serve files from a temporary folder through a proxy that needs credentials. startTheSites writes
 * the project files once and keeps the proxy settings, and config() copies those settings into
 * every config it builds. url() turns the asynchronous UrlCallback into a plain string, download()
 * runs DownloadManager.startDownload for one entry and returns the messages it recorded, and
 * downloaded() reads the resulting file from the cache. The tests cover source fallback, the
 * connectivity check, multi-threaded downloads, timeouts, the speed limit, proxy credentials and
 * extraction at start-up.
 */
package net.torvotra.ae2_texture_updater;

import static net.torvotra.ae2_texture_updater.TestGame.has;
import static net.torvotra.ae2_texture_updater.TestGame.jar;
import static net.torvotra.ae2_texture_updater.TestGame.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.config.entry.ModEntry;
import net.torvotra.ae2_texture_updater.download.DownloadManager;
import net.torvotra.ae2_texture_updater.download.UrlBuilder;

import standin.ModSites;

/** Jobs 3, 4 and 5, against the stand-in sites reached through the configured proxy. */
class DownloadTest {
    private static Path data;
    private static ModSites sites;
    /**
     * 200,000 random bytes, large enough for the tests to see it split across threads, slowed by
     * the speed limit and cut off by a timeout.
     */
    private static byte[] big;
    /**
     * Read back after TestGame.sites has received the config; config() assigns this same object to
     * every later config, so a change to one of its fields affects them all.
     */
    private static ModConfig.Proxy proxy;
    /**
     * Result of the last startDownload, kept in a field because download() returns the messages
     * instead.
     */
    private static boolean downloadSucceeded;

    @BeforeAll
    static void startTheSites() throws Exception {
        data = Files.createTempDirectory("sites-data");
        // Project 100 holds two files, so a keyed lookup asked for 1000001 can be shown to pick
        // the newer 1000002.
        jar(data.resolve("curseforge/100/1000001/a-1.jar"), "a=1");
        jar(data.resolve("curseforge/100/1000002/a-2.jar"), "a=2");
        // mr1 has jars for a newer, a matching and an older game version, and the lookup is
        // expected to choose only the 1.21.1 one.
        jar(data.resolve("modrinth/mr1/1.21.4/newer.jar"), "m=4");
        jar(data.resolve("modrinth/mr1/1.21.1/mr-1211.jar"), "m=1");
        jar(data.resolve("modrinth/mr1/1.20.1/older.jar"), "m=0");
        // mrtxt's 1.21.1 version holds no jar, which the error test expects to end in "No mod
        // files found".
        write(data.resolve("modrinth/mrtxt/1.21.1/readme.txt"), "no jar");
        big = new byte[200_000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(big);
        Files.createDirectories(data.resolve("curseforge/300/3000001"));
        Files.write(data.resolve("curseforge/300/3000001/big.jar"), big);
        ModConfig config = config();
        sites = TestGame.sites(data, config, "user", "secret");
        proxy = config.download.proxy;
    }

    @AfterAll
    static void stopTheSites() throws Exception {
        sites.close();
    }

    private static ModConfig config() {
        ModConfig config = new ModConfig();
        config.general.triggerMode = ModConfig.TriggerMode.ON_STARTUP;
        config.general.curseForgeApiKey = "test-key";
        // Two retries with a 10 ms delay keep failing lookups quick, and the fallback test counts
        // exactly two API errors.
        config.download.retry_count = 2;
        config.download.retry_delay_ms = 10;
        config.download.threads = 4;
        // proxy is still null during startTheSites' own call, before the sites have supplied it.
        if (proxy != null) {
            config.download.proxy = proxy;
        }
        return config;
    }

    private static String url(Consumer<UrlBuilder.UrlCallback> lookup) throws Exception {
        // A fresh config is installed before each lookup, so settings changed by an earlier test
        // do not carry over.
        AE2TextureUpdater.CONFIG = config();
        CompletableFuture<String> result = new CompletableFuture<>();
        // Both callbacks complete the same future, errors as "error: " plus the message, so a test
        // compares a single string for either outcome.
        lookup.accept(new UrlBuilder.UrlCallback() {
            @Override
            public void onSuccess(String downloadUrl) {
                result.complete(downloadUrl);
            }

            @Override
            public void onError(String errorMessage) {
                result.complete("error: " + errorMessage);
            }
        });
        // Waits at most 20 seconds; a callback that never fires ends in a TimeoutException and
        // fails the test.
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Runs the download step for one mod entry, as the start-up does after the scan. */
    private static List<String> download(ModConfig config, ModEntry entry) throws Exception {
        // The config becomes the global one, with this entry as the only mod to update.
        AE2TextureUpdater.CONFIG = config;
        config.general.modsToUpdate.entries = List.of(entry);
        // The mod id is written as a one-element JSON array, for example ["big"], where the
        // download step looks for the mods to update.
        write(TestGame.cache().resolve("to_update_mods.json"), "[\"" + entry.getModId() + "\"]");
        // mark() and messagesSince(mark) limit the returned messages to the ones recorded by this
        // download.
        int mark = TestGame.mark();
        downloadSucceeded = DownloadManager.startDownload(new ProgressMeter("test", 100));
        return TestGame.messagesSince(mark);
    }

    private static byte[] downloaded() throws Exception {
        try (Stream<Path> files = Files.list(TestGame.cache().resolve("files"))) {
            // Takes the first cached file whose name starts with download_; if there is none,
            // orElseThrow fails the test.
            return Files.readAllBytes(files.filter(p -> p.getFileName().toString().startsWith("download_")).findFirst().orElseThrow());
        }
    }

    @Test
    void eachSourceGivesTheDownloadUrl() throws Exception {
        // Without an API key the URL is built from the ids alone: file id 6907095 splits into 6907
        // and 095, which becomes 95 with the leading zero dropped, followed by the file name.
        assertEquals("https://mediafilez.forgecdn.net/files/6907/95/eup2p-1.21.1-1.0.0.jar",
                url(cb -> UrlBuilder.getCurseForgeUrl(false, "", "1065433", "6907095", "eup2p-1.21.1-1.0.0.jar", cb)));
        // With a key the project's newest file wins: the request asks for 1000001, but the URL
        // points at 1000002, split as 1000 and 2.
        assertEquals("https://mediafilez.forgecdn.net/files/1000/2/a-2.jar",
                url(cb -> UrlBuilder.getCurseForgeUrl(true, "test-key", "100", "1000001", "a-1.jar", cb)), "the newest file");
        assertEquals("https://cdn.modrinth.com/data/mr1/1.21.1/mr-1211.jar", url(cb -> UrlBuilder.getModrinthUrl("mr1", cb)),
                "the first version for 1.21.1 with a jar");
    }

    @Test
    void lookupsReportTheirErrors() throws Exception {
        // Each failure has a fixed message: empty key, empty project id, wrong key, unknown
        // CurseForge project, a version with no jar, and an unknown Modrinth project.
        assertEquals("error: API Key is empty", url(cb -> UrlBuilder.getCurseForgeUrl(true, "", "100", "1", "f.jar", cb)));
        assertEquals("error: Project ID is empty", url(cb -> UrlBuilder.getCurseForgeUrl(true, "test-key", "", "1", "f.jar", cb)));
        assertEquals("error: Invalid API Key", url(cb -> UrlBuilder.getCurseForgeUrl(true, "wrong", "100", "1", "f.jar", cb)));
        assertEquals("error: Project ID not found", url(cb -> UrlBuilder.getCurseForgeUrl(true, "test-key", "999", "1", "f.jar", cb)));
        assertEquals("error: No mod files found", url(cb -> UrlBuilder.getModrinthUrl("mrtxt", cb)));
        assertEquals("error: Project ID not found", url(cb -> UrlBuilder.getModrinthUrl("nothere", cb)));
    }

    @Test
    void eachSourceFallsBackToTheOtherAfterItsRetries() throws Exception {
        ModConfig config = config();
        // With the key turned on and the source left unchanged, CurseForge is asked first; project
        // 999 is unknown there, so every attempt fails.
        config.general.useApiKey = true;
        List<String> fromModrinth = download(config, new ModEntry("x", "999", "1", "f.jar", "mr1"));
        // retry_count 2 is expected to give exactly two CURSEFORGE_API_ERR messages before the
        // switch to Modrinth.
        assertEquals(2, fromModrinth.stream().filter(m -> m.startsWith("CURSEFORGE_API_ERR")).count(), fromModrinth.toString());
        assertTrue(has(fromModrinth, "CURSEFORGE_GET_FAIL_AND_FALL_BACK_TO_MODRINTH"));
        assertTrue(has(fromModrinth, "SUCCESS_FETCHED_DOWNLOAD_URL_FROM_MODRINTH"));
        // The downloaded bytes must equal mr1's 1.21.1 jar.
        assertArrayEquals(Files.readAllBytes(data.resolve("modrinth/mr1/1.21.1/mr-1211.jar")), downloaded());

        // With Modrinth first, the unknown project nothere fails, and CurseForge project 100
        // supplies its newest jar, a-2.
        config.general.downloadSource = ModConfig.DownloadSource.MODRINTH;
        List<String> fromCurseForge = download(config, new ModEntry("x", "100", "1", "f.jar", "nothere"));
        assertTrue(has(fromCurseForge, "MODRINTH_GET_FAIL_AND_FALL_BACK_TO_CURSEFORGE"), fromCurseForge.toString());
        assertArrayEquals(Files.readAllBytes(data.resolve("curseforge/100/1000002/a-2.jar")), downloaded());
    }

    @Test
    void theConnectivityCheckSkipsAnUnreachableApiAndStopsWhenBothAre() throws Exception {
        Path curseforge = data.resolve("curseforge");
        Path modrinth = data.resolve("modrinth");
        // Moving the curseforge folder away makes that site answer 503, which the connectivity
        // check reports instead of querying CurseForge.
        Files.move(curseforge, data.resolve("cf-away"));
        try {
            List<String> oneDown = download(config(), new ModEntry("x", "100", "1", "f.jar", "mr1"));
            assertTrue(has(oneDown, "FAIL_CONNECT_TO_CURSEFORGE [\"503\",\"Service Unavailable\"]"), oneDown.toString());
            assertFalse(has(oneDown, "CURSEFORGE_API_ERR"), "CurseForge is not asked");
            assertTrue(has(oneDown, "SUCCESS_FETCHED_DOWNLOAD_URL_FROM_MODRINTH"));

            // With both folders gone, the step stops before any download URL is requested.
            Files.move(modrinth, data.resolve("mr-away"));
            List<String> bothDown = download(config(), new ModEntry("x", "100", "1", "f.jar", "mr1"));
            assertTrue(has(bothDown, "FAIL_TO_CONNECT_BOTH"), bothDown.toString());
            assertFalse(has(bothDown, "GETTING_DOWNLOAD_URL"));
        } finally {
            Files.move(data.resolve("cf-away"), curseforge);
            if (Files.exists(data.resolve("mr-away"))) {
                Files.move(data.resolve("mr-away"), modrinth);
            }
        }
    }

    @Test
    void aFileDownloadsInPartsOnSeveralThreadsIntoTheSameBytes() throws Exception {
        // Project 300 holds only big.jar, and the empty Modrinth id leaves nothing to fall back
        // to.
        List<String> messages = download(config(), new ModEntry("big", "300", "3000001", "big.jar", ""));
        assertArrayEquals(big, downloaded(), messages.toString());
        assertFalse(has(messages, "SIZE_IS_NOT_AS_EXPECTED"));

        // ignoreRange makes the server answer every partial request with the whole 200,000 bytes;
        // the result must still match exactly and count as a success.
        sites.ignoreRange = true;
        try {
            List<String> whole = download(config(), new ModEntry("big", "300", "3000001", "big.jar", ""));
            assertArrayEquals(big, downloaded(), "a server that answers every part with the whole file: " + whole);
            assertTrue(downloadSucceeded);
        } finally {
            sites.ignoreRange = false;
        }
    }

    @Test
    void aPartThatTimesOutFailsTheDownload() throws Exception {
        ModConfig config = config();
        // At 32 KB/s with one-second timeouts, a part of the 200,000-byte file is expected to
        // stall, so a thread fails and the size check reports a short file.
        config.download.speed_limit_kb = 32;
        config.download.connect_timeout_seconds = 1;
        config.download.download_timeout_seconds = 1;
        // The HTTP client is rebuilt before and after the run, so the shortened timeouts apply to
        // this test only.
        TestGame.resetHttpClient();
        try {
            List<String> messages = download(config, new ModEntry("big", "300", "3000001", "big.jar", ""));
            assertTrue(has(messages, "THREAD_DOWNLOAD_FAIL"), messages.toString());
            assertTrue(has(messages, "SIZE_IS_NOT_AS_EXPECTED"), messages.toString());
            assertFalse(downloadSucceeded);
        } finally {
            TestGame.resetHttpClient();
        }
    }

    @Test
    void theSpeedLimitSlowsTheDownload() throws Exception {
        ModConfig config = config();
        // 200,000 bytes at 64 KB/s take about three seconds, so a run longer than 1.5 seconds
        // shows the limit worked while leaving room for timing noise.
        config.download.speed_limit_kb = 64;
        long start = System.nanoTime();
        download(config, new ModEntry("big", "300", "3000001", "big.jar", ""));
        assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(1500), "200 kB at 64 kB/s");
        assertArrayEquals(big, downloaded());
    }

    @Test
    void theProxyAsksForTheConfiguredCredentials() throws Exception {
        ModConfig config = config();
        // The proxy object is shared with every config, so the correct password is saved here and
        // restored in finally.
        String password = config.download.proxy.password;
        config.download.proxy.password = "wrong";
        // OkHttp answers each 407 with the same credentials again, until the call times out.
        config.download.connect_timeout_seconds = 1;
        config.download.download_timeout_seconds = 1;
        TestGame.resetHttpClient();
        try {
            // With the wrong password, the network check is expected to report
            // CHECKING_NETWORK_ERR.
            assertTrue(has(download(config, new ModEntry("x", "100", "1", "f.jar", "")), "CHECKING_NETWORK_ERR"));
        } finally {
            config.download.proxy.password = password;
            TestGame.resetHttpClient();
        }
    }

    @Test
    void theStartUpExtractsTheDownloadedNamespaces() throws Exception {
        // The ae2 jar holds textures, lang and a vanilla namespace; the eup2p jar holds its own
        // models plus an ae2 folder that contains only recipes.
        jar(data.resolve("curseforge/400/4000001/ae2.jar"), "assets/ae2/textures/a.png=ae2", "assets/ae2/lang/en_us.json={}",
                "assets/minecraft/textures/x.png=vanilla");
        jar(data.resolve("curseforge/200/6907095/eup2p-1.21.1-1.0.0.jar"), "assets/eup2p/models/a.json={}",
                "assets/ae2/recipes/r.json={}");
        ModConfig config = config();
        config.general.modsToUpdate.entries = List.of(new ModEntry("ae2", "400", "4000001", "ae2.jar", ""),
                new ModEntry("eup2p", "200", "6907095", "eup2p-1.21.1-1.0.0.jar", ""));
        // The start-up runs with ae2 and eup2p loaded and is expected to download both entries and
        // extract their assets into the cache.
        TestGame.start(config, "ae2", "eup2p");
        Path extracted = TestGame.cache().resolve("extracted");
        assertEquals("ae2", TestGame.read(extracted.resolve("ae2/textures/a.png")));
        assertTrue(Files.exists(extracted.resolve("eup2p/models/a.json")));
        // Only namespaces with textures, lang or models are kept, so minecraft is left out, and so
        // is the recipes-only ae2 folder from the eup2p jar.
        assertFalse(Files.exists(extracted.resolve("minecraft")), "minecraft is left out");
        assertFalse(Files.exists(extracted.resolve("ae2/recipes")), "ae2 without textures, lang or models is left out");
        // The finished pack is written as a zip into the game's resourcepacks folder.
        assertTrue(Files.exists(TestGame.GAME_DIR.resolve("resourcepacks/AE2_Texture_Updater.zip")));
    }
}
