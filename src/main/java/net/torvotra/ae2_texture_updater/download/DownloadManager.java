/*
 * Resolves a download URL for each mod named in the cached update list, then downloads every file
 * into the cache "files" folder in parallel byte ranges. startDownload drives the work: it can
 * first probe both API hosts, then reads to_update_mods.json (written by ModListManager), matches
 * each id to its config entry and asks the preferred source for a URL. The two URL methods fall
 * back to each other exactly once, because the second call passes isFirst as false. downloadMods
 * then fetches the collected URLs one after another. mainProgress is completed on every return
 * path of startDownload.
 */
package net.torvotra.ae2_texture_updater.download;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.StartupMessageManager;
import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.torvotra.ae2_texture_updater.AE2TextureUpdater;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.config.entry.ModEntry;
import net.torvotra.ae2_texture_updater.message.MessageKey;
import net.torvotra.ae2_texture_updater.message.UserMessageManager;
import net.torvotra.ae2_texture_updater.utils.HttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Stateless holder of static methods; the only shared state is the global config and the cache
 * paths from ModListManager.
 */
public class DownloadManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Returns true only when every URL lookup and downloadMods have finished without an exception.
     * It returns false when a probe throws, when both hosts fail, when the list is empty, or when
     * any exception is caught. With check_connectivity off, both connectivity flags stay true, so
     * the configured source is always tried first.
     */
    public static boolean startDownload(final ProgressMeter mainProgress) {
        ModConfig config = AE2TextureUpdater.CONFIG;
        Path modsFilePath = ModListManager.CACHE_DIR.resolve("to_update_mods.json");
        boolean isCurseForgeConnectivity = true;
        boolean isModrinthConnectivity = true;

        // A non-success status only clears that host's flag. An IOException on either probe aborts
        // the whole task, because it returns false at once.
        if (AE2TextureUpdater.CONFIG.download.check_connectivity) {
            StartupMessageManager.addModMessage("Checking Network");
            UserMessageManager.info(MessageKey.CHECK_NETWORK);
            // Check network connection
            final OkHttpClient client = HttpClient.getInstance();
            final Request curseForgeRequest = new Request.Builder().url("https://api.curseforge.com/").build();
            try (final Response response = client.newCall(curseForgeRequest).execute()) {
                if (response.isSuccessful()) {
                    StartupMessageManager.addModMessage("Successfully connected to the CurseForge API");
                    UserMessageManager.success(MessageKey.SUCCESS_CONNECT_TO_CURSEFORGE);
                } else {
                    LOGGER.warn("Failed to connect to the CurseForge API, code: {}, detail: {}", response.code(), response.message());
                    StartupMessageManager.addModMessage("Failed to connect to the CurseForge API");
                    UserMessageManager.warning(MessageKey.FAIL_CONNECT_TO_CURSEFORGE, response.code(), response.message());
                    isCurseForgeConnectivity = false;
                }
            } catch (IOException e) {
                LOGGER.error("Error on checking network connection, detail: {}", e.getMessage());
                StartupMessageManager.addModMessage("Error on checking network connection");
                UserMessageManager.error(MessageKey.CHECKING_NETWORK_ERR, e.getMessage());
                mainProgress.complete();
                return false;
            }
            final Request modrinthRequest = new Request.Builder().url("https://api.modrinth.com/").build();
            try (final Response response = client.newCall(modrinthRequest).execute()) {
                if (response.isSuccessful()) {
                    StartupMessageManager.addModMessage("Successfully connected to the Modrinth API");
                    UserMessageManager.success(MessageKey.SUCCESS_CONNECT_TO_MODRINTH);
                } else {
                    LOGGER.warn("Failed to connect to the Modrinth API, code: {}, detail: {}", response.code(), response.message());
                    StartupMessageManager.addModMessage("Failed to connect to the Modrinth API");
                    UserMessageManager.warning(MessageKey.FAIL_CONNECT_TO_MODRINTH, response.code(), response.message());
                    isModrinthConnectivity = false;
                }
            } catch (IOException e) {
                LOGGER.error("Error on checking network connection, detail: {}", e.getMessage());
                StartupMessageManager.addModMessage("Error on checking network connection");
                UserMessageManager.error(MessageKey.CHECKING_NETWORK_ERR, e.getMessage());
                mainProgress.complete();
                return false;
            }

            // Only the loss of both hosts stops the task. After a single failure, the URL lookups
            // below start with the host that still answered.
            if (!isCurseForgeConnectivity && !isModrinthConnectivity) {
                LOGGER.error("Unable to connect to CurseForge API and Modrinth API, terminate task!");
                StartupMessageManager.addModMessage("Unable to connect to CurseForge API and Modrinth API, terminate task!");
                UserMessageManager.error(MessageKey.FAIL_TO_CONNECT_BOTH);
                // The half-second pause runs before the progress meter is closed. An interrupt
                // ends the pause early and restores the flag, and the method still returns false.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mainProgress.complete();
                return false;
            }
        }

        try {
            // A missing or unreadable file throws IOException and reaches the first catch below.
            // Content that is not a JSON array throws an unchecked exception and reaches the
            // generic catch; both paths return false.
            JsonArray array = JsonParser.parseString(Files.readString(modsFilePath)).getAsJsonArray();
            List<String> urls = new ArrayList<>();

            // An empty list means nothing needs updating, so downloadMods is never reached and the
            // files folder is left as it is.
            if (array == null || array.isEmpty()) {
                StartupMessageManager.addModMessage("No Mods to update");
                UserMessageManager.info(MessageKey.NO_MODS_TO_UPDATE);
                mainProgress.complete();
                return false;
            }

            for (int i = 0; i < array.size(); i++) {
                String url = "";
                String curseforgeProjectId = "";
                String fileId = "";
                String fileName = "";
                String modrinthId = "";

                // Every entry is scanned without a break, so with duplicate mod ids the last match
                // wins. If no entry matches, all four ids stay empty strings and are passed on as
                // they are.
                for (ModEntry entry : config.general.modsToUpdate.entries) {
                    if (entry.getModId().equals(array.get(i).getAsString())) {
                        curseforgeProjectId = entry.getCurseForgeProjectId();
                        fileId = entry.getCurseForgeFileId();
                        fileName = entry.getCurseForgeFileName();
                        modrinthId = entry.getModrinthId();
                    }
                }

                // toString() gives the JSON form of the element, so the label shows the id with
                // its quotes, unlike getAsString() above.
                ProgressMeter progress = StartupMessageManager.prependProgressBar("Getting %s download URL".formatted(array.get(i).toString()), 1);
                UserMessageManager.info(MessageKey.GETTING_DOWNLOAD_URL, array.get(i).toString());

                // The configured source is asked first when its probe passed; otherwise the other
                // source is asked first. Either way, the method called with isFirst true can still
                // fall back to the other source.
                if (config.general.downloadSource.equals(ModConfig.DownloadSource.CURSEFORGE)) {
                    if (isCurseForgeConnectivity) {
                        String downloadURL = getUrlFromCurseForgeApi(config, curseforgeProjectId, fileId, fileName, modrinthId, true);
                        // An empty string is the only failure signal from the URL methods, and it
                        // arrives after all retries and the fallback are used up. The mod is
                        // skipped, and its progress bar is closed before continuing.
                        if (downloadURL.isEmpty()) {
                            LOGGER.error("Unable to get the download URL, skip!");
                            UserMessageManager.error(MessageKey.FAIL_TO_GET_URL, array.get(i).toString());
                            progress.complete();
                            continue;
                        }
                        url = downloadURL;
                        UserMessageManager.success(MessageKey.GET_DOWNLOAD_URL_SUCCESS, array.get(i).toString(), downloadURL);
                        progress.complete();
                    } else {
                        String downloadURL = getUrlFromModrinthApi(config, curseforgeProjectId, fileId, fileName, modrinthId, true);
                        if (downloadURL.isEmpty()) {
                            LOGGER.error("Unable to get the download URL, skip!");
                            UserMessageManager.error(MessageKey.FAIL_TO_GET_URL, array.get(i).toString());
                            progress.complete();
                            continue;
                        }
                        url = downloadURL;
                        UserMessageManager.success(MessageKey.GET_DOWNLOAD_URL_SUCCESS, array.get(i).toString(), downloadURL);
                        progress.complete();
                    }
                } else if (config.general.downloadSource.equals(ModConfig.DownloadSource.MODRINTH)) {
                    if (isModrinthConnectivity) {
                        String downloadURL = getUrlFromModrinthApi(config, curseforgeProjectId, fileId, fileName, modrinthId, true);
                        if (downloadURL.isEmpty()) {
                            LOGGER.error("Unable to get the download URL, skip!");
                            UserMessageManager.error(MessageKey.FAIL_TO_GET_URL, array.get(i).toString());
                            progress.complete();
                            continue;
                        }
                        url = downloadURL;
                        UserMessageManager.success(MessageKey.GET_DOWNLOAD_URL_SUCCESS, array.get(i).toString(), downloadURL);
                        progress.complete();
                    } else {
                        String downloadURL = getUrlFromCurseForgeApi(config, curseforgeProjectId, fileId, fileName, modrinthId, true);
                        if (downloadURL.isEmpty()) {
                            LOGGER.error("Unable to get the download URL, skip!");
                            UserMessageManager.error(MessageKey.FAIL_TO_GET_URL, array.get(i).toString());
                            progress.complete();
                            continue;
                        }
                        url = downloadURL;
                        UserMessageManager.success(MessageKey.GET_DOWNLOAD_URL_SUCCESS, array.get(i).toString(), downloadURL);
                        progress.complete();
                    }
                }
                urls.add(url);
            }

            // Half of the main meter stands for the URL lookups, which are done at this point. The
            // rest jumps to complete only after downloadMods returns.
            mainProgress.setAbsolute(50);

            // downloadMods throws on the first incomplete file. URLs after that one are never
            // fetched, and the catch below turns the exception into a false result.
            downloadMods(urls, HttpClient.getInstance());
            mainProgress.complete();
            return true;
        } catch (IOException e) {
            LOGGER.error("An error occurred during the transfer, details: {}", e.getMessage());
            UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("An unknown error occurred, details: {}", e.getMessage());
            UserMessageManager.error(MessageKey.UNKNOWN_ERROR, e.getMessage());
        }
        mainProgress.complete();
        return false;
    }

    /**
     * Turns the callback-based UrlBuilder call into a blocking result. Each attempt waits up to
     * connect_timeout_seconds, and a failed attempt pauses retry_delay_ms before the next one, up
     * to retry_count attempts. For example, 3 retries, a 10 s timeout and a 1000 ms delay can take
     * about 33 s before falling back. A retry_count of 0 or less skips the loop and goes straight
     * to the fallback, or to "" when isFirst is false.
     */
    private static String getUrlFromCurseForgeApi(@NotNull ModConfig config, String curseforgeProjectId, String fileId, String fileName, String modrinthId, boolean isFirst) {
        for (int retry = 0; retry < config.download.retry_count; retry++) {
            // Each attempt gets a new future, so a late callback from an earlier attempt completes
            // only that abandoned future and cannot feed a later attempt.
            CompletableFuture<String> future = new CompletableFuture<>();

            // The request is only started here; the result arrives through onSuccess or onError,
            // possibly on another thread, and that is why the future is used.
            UrlBuilder.getCurseForgeUrl(config.general.useApiKey, config.general.curseForgeApiKey, curseforgeProjectId, fileId, fileName, new UrlBuilder.UrlCallback() {
                @Override
                public void onSuccess(String downloadUrl) {
                    future.complete(downloadUrl);
                }

                @Override
                public void onError(String errorMessage) {
                    future.completeExceptionally(new Exception(errorMessage));
                }
            });

            try {
                // Waiting for the result within the configured timeout
                String result = future.get(AE2TextureUpdater.CONFIG.download.connect_timeout_seconds, TimeUnit.SECONDS);
                LOGGER.info("Successfully fetched download URL from CurseForge API: {}", result);
                UserMessageManager.success(MessageKey.SUCCESS_FETCHED_DOWNLOAD_URL_FROM_CURSEFORGE, result);
                return result;
            } catch (TimeoutException e) {
                LOGGER.warn("CurseForge API timeout (attempt {}/{}), retrying...", retry + 1, config.download.retry_count);
                UserMessageManager.warning(MessageKey.CURSEFORGE_API_TIMEOUT, retry + 1, config.download.retry_count);
                try {
                    Thread.sleep(config.download.retry_delay_ms);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Retry interrupted, giving up.");
                    break;
                }
            } catch (Exception e) {
                LOGGER.error("CurseForge API error (attempt {}/{}): {}", retry + 1, config.download.retry_count, e.getMessage());
                UserMessageManager.warning(MessageKey.CURSEFORGE_API_ERR, retry + 1, config.download.retry_count);
                try {
                    Thread.sleep(config.download.retry_delay_ms);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Retry interrupted, giving up.");
                    break;
                }
            }
        }

        // isFirst is true only on the call from startDownload, so CurseForge and Modrinth each try
        // once and cannot recurse into each other endlessly.
        if (isFirst) {
            LOGGER.warn("Unable to get download URL from CurseForge API, falling back to Modrinth...");
            UserMessageManager.warning(MessageKey.CURSEFORGE_GET_FAIL_AND_FALL_BACK_TO_MODRINTH);
            return getUrlFromModrinthApi(config, curseforgeProjectId, fileId, fileName, modrinthId, false);
        }
        return "";
    }

    /**
     * Works like getUrlFromCurseForgeApi but queries only by modrinthId. The CurseForge ids are
     * carried along unused so that the fallback call can use them.
     */
    private static String getUrlFromModrinthApi(@NotNull ModConfig config, String curseforgeProjectId, String fileId, String fileName, String modrinthId, boolean isFirst) {
        for (int retry = 0; retry < config.download.retry_count; retry++) {
            CompletableFuture<String> future = new CompletableFuture<>();

            UrlBuilder.getModrinthUrl(modrinthId, new UrlBuilder.UrlCallback() {
                @Override
                public void onSuccess(String downloadUrl) {
                    future.complete(downloadUrl);
                }

                @Override
                public void onError(String errorMessage) {
                    future.completeExceptionally(new Exception(errorMessage));
                }
            });
            try {
                // Waiting for results
                String result = future.get(AE2TextureUpdater.CONFIG.download.connect_timeout_seconds, TimeUnit.SECONDS);
                LOGGER.info("Successfully fetched download URL from Modrinth API: {}", result);
                UserMessageManager.success(MessageKey.SUCCESS_FETCHED_DOWNLOAD_URL_FROM_MODRINTH, result);
                return result;
            } catch (TimeoutException e) {
                LOGGER.warn("Modrinth API timeout (attempt {}/{}), retrying...", retry + 1, config.download.retry_count);
                UserMessageManager.warning(MessageKey.MODRINTH_API_TIMEOUT, retry + 1, config.download.retry_count);
                try {
                    Thread.sleep(config.download.retry_delay_ms);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Retry interrupted, giving up.");
                    break;
                }
            } catch (Exception e) {
                LOGGER.error("Modrinth API error (attempt {}/{}): {}", retry + 1, config.download.retry_count, e.getMessage());
                UserMessageManager.warning(MessageKey.MODRINTH_API_ERR, retry + 1, config.download.retry_count);
                try {
                    Thread.sleep(config.download.retry_delay_ms);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Retry interrupted, giving up.");
                    break;
                }
            }
        }

        // Falls back to CurseForge with isFirst false, so a failure there returns "" instead of
        // coming back here.
        if (isFirst) {
            LOGGER.warn("Unable to get download URL from Modrinth, falling back to CurseForge API...");
            UserMessageManager.warning(MessageKey.MODRINTH_GET_FAIL_AND_FALL_BACK_TO_CURSEFORGE);
            return getUrlFromCurseForgeApi(config, curseforgeProjectId, fileId, fileName, modrinthId, false);
        }
        return "";
    }

    /**
     * Fetches each URL in turn. A HEAD request gives the size, the file is preallocated, and
     * threadCount tasks download inclusive byte ranges into one shared FileChannel. A scheduled
     * task updates the progress bar once a second, and the byte count is checked at the end. A
     * missing Content-Length or a non-200 HEAD only skips that URL. A short download throws
     * IOException and stops the remaining URLs.
     */
    private static void downloadMods(List<String> urls, OkHttpClient client) throws IOException, InterruptedException {
        // Prepare the download directory
        Path filesDir = ModListManager.CACHE_DIR.resolve("files");
        // mkdir creates only the last folder. If CACHE_DIR itself is missing it fails quietly, and
        // the directory listing below throws.
        if (!Files.exists(filesDir)) {
            filesDir.toFile().mkdir();
        }
        // Remove the old download file
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(filesDir)) {
            for (Path entry : stream) {
                if (Files.isRegularFile(entry)) {
                    Files.delete(entry);
                }
            }
        }

        // Thread count and optional speed limit
        int threadCount = AE2TextureUpdater.CONFIG.download.threads;
        RateLimiter rateLimiter;
        // A limit of 0 disables throttling. Otherwise permits are bytes per second: for example,
        // 512 KB gives 524288 permits, shared by every thread and every URL in this call.
        if (AE2TextureUpdater.CONFIG.download.speed_limit_kb == 0) {
            rateLimiter = null;
        } else {
            rateLimiter = RateLimiter.create(AE2TextureUpdater.CONFIG.download.speed_limit_kb * 1024.0);
        }

        for (String url : urls) {
            // Files are named by the current millisecond, with the ".jar" suffix.
            File toSaveFile = ModListManager.CACHE_DIR.resolve("files").resolve("download_" + System.currentTimeMillis() + ".jar").toFile();
            if (toSaveFile.getParentFile() != null && !toSaveFile.getParentFile().exists()) {
                toSaveFile.getParentFile().mkdirs();
            }
            // The bar has 100 steps, so it is fed whole percentages.
            ProgressMeter progress = StartupMessageManager.prependProgressBar(url, 100);

            // Getting the file size
            Request request = new Request.Builder().url(url).head().build();
            long fileSize;

            try (Response resp = client.newCall(request).execute()) {
                // Only an exact 200 on HEAD is accepted. A Content-Length that is not a number
                // makes parseLong throw NumberFormatException, which escapes to startDownload's
                // generic catch.
                if (resp.code() == 200) {
                    if (resp.header("Content-Length") != null) {
                        fileSize = Long.parseLong(resp.header("Content-Length"));
                    } else {
                        LOGGER.warn("The file is empty!");
                        UserMessageManager.warning(MessageKey.FILE_IS_EMPTY);
                        continue;
                    }
                } else {
                    LOGGER.error("Connection failed, Http Code: {}, details: {}", resp.code(), resp.message());
                    UserMessageManager.error(MessageKey.CONNECT_FAIL, resp.code(), resp.message());
                    continue;
                }
            }

            // Generating empty files
            try (RandomAccessFile raf = new RandomAccessFile(toSaveFile, "rw")) {
                raf.setLength(fileSize);
            }

            // Open the FileChannel
            FileChannel fileChannel = FileChannel.open(toSaveFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);

            // Record the number of bytes downloaded
            AtomicLong downloadedBytes = new AtomicLong(0);
            // Create thread pools and countdown locks
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            // The latch counts one per task, and each task counts down in its finally block, so
            // await returns whether or not the task succeeded.
            CountDownLatch latch = new CountDownLatch(threadCount);

            // Calculate the size of each part
            long partSize = fileSize / threadCount;

            // Create a scheduled task that updates progress every second
            ScheduledExecutorService progressExecutor = Executors.newSingleThreadScheduledExecutor();
            // The percentage is downloaded*100/fileSize; for example, 300 of 1200 bytes gives 25.
            // The task shuts its own executor down at the first tick that sees the latch at zero.
            // This method does not wait for that tick.
            progressExecutor.scheduleAtFixedRate(() -> {
                long downloaded = downloadedBytes.get();
                // Guards the division: a zero-length file counts as fully done.
                int progressCount = fileSize == 0 ? 100 : (int) ((downloaded * 100) / fileSize);
                progress.setAbsolute(progressCount);
                if (progressCount == 100) {
                    progress.complete();
                }
                if (latch.getCount() == 0) {
                    progressExecutor.shutdown();
                }
            }, 0, 1, TimeUnit.SECONDS);

            for (int i = 0; i < threadCount; i++) {
                long startByte = i * partSize;
                // Ends are inclusive, as HTTP Range requires, which is why 1 is subtracted from
                // the next part's start.
                long endByte = (i == threadCount - 1) ? fileSize - 1 : (i + 1) * partSize - 1;

                int threadId = i;

                executor.submit(() -> {
                    try {
                        Request downloadReq = new Request.Builder()
                                .url(url)
                                .header("Range", "bytes=" + startByte + "-" + endByte)
                                .build();

                        try (Response resp = client.newCall(downloadReq).execute()) {
                            // A 200 answer carries the whole file, whatever part was asked: the first
                            // thread writes it from the start, and the other threads write nothing.
                            if (resp.code() == 206 || (resp.code() == 200 && threadId == 0)) {
                                InputStream inputStream = resp.body().byteStream();
                                byte[] buffer = new byte[8192];
                                int len;
                                // For a 200 answer on thread 0, startByte is 0, so the whole body
                                // lands from the start of the file.
                                long currentPos = startByte;

                                while ((len = inputStream.read(buffer)) != -1) {
                                    // Control speed
                                    if (rateLimiter != null) {
                                        // acquire blocks until len permits are free, which slows
                                        // reading from the socket to the configured rate.
                                        rateLimiter.acquire(len);
                                    }

                                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);

                                    // A positional write may write fewer bytes than asked, so it
                                    // repeats until the buffer is drained. Positional writes leave
                                    // the channel's own position alone, which lets all tasks share
                                    // one channel.
                                    while (true) {
                                        int bytesWritten = fileChannel.write(byteBuffer, currentPos);
                                        currentPos += bytesWritten;

                                        if (!byteBuffer.hasRemaining()) {
                                            break;
                                        }
                                    }

                                    // Counts bytes received. For a 200 answer to thread 0 this is
                                    // the whole file, which the final size check expects.
                                    downloadedBytes.addAndGet(len);
                                }
                            } else if (resp.code() != 200) {
                                LOGGER.error("HTTP error, code: {}, message: {}", resp.code(), resp.message());
                                UserMessageManager.error(MessageKey.CONNECT_FAIL, resp.code(), resp.message());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Thread {} download failed, details: {}", threadId, e.getMessage());
                        UserMessageManager.error(MessageKey.THREAD_DOWNLOAD_FAIL, threadId, e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // Blocks the calling thread until every task has counted down. An interrupt here
            // propagates as InterruptedException to startDownload's generic catch.
            latch.await();
            // The channel is closed only after all writers are done. Closing it earlier would make
            // the remaining writes throw.
            fileChannel.close();
            executor.shutdown();
            // The file was sized up front, so a failed or short part shows only in the bytes written.
            if (toSaveFile.length() != fileSize || downloadedBytes.get() != fileSize) {
                LOGGER.warn("Warning: File size is not as expected, expected size: {}, actual size: {}", fileSize, downloadedBytes.get());
                UserMessageManager.warning(MessageKey.SIZE_IS_NOT_AS_EXPECTED, fileSize, downloadedBytes.get());
                throw new IOException("Incomplete download: " + url);
            }
        }
    }
}
