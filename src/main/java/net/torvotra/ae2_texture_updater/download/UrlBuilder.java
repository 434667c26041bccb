/*
 * Resolves a mod download URL from CurseForge or Modrinth and reports it through UrlCallback
 * instead of returning it. For CurseForge it either builds a CDN URL directly from a given file ID
 * and name, or asks the files API and builds the CDN URL from the first entry. For Modrinth it
 * scans the project's versions for a 1.21.1 version with a jar. Network requests are enqueued on
 * the client from HttpClient.getInstance(), so their callbacks fire on OkHttp's dispatcher thread,
 * while validation errors and the no-key path call back before the method returns.
 */
package net.torvotra.ae2_texture_updater.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.torvotra.ae2_texture_updater.utils.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class UrlBuilder {

    // Modrinth API 请求使用的 User-Agent
    public static final String USER_AGENT = "exampledev/AE2TextureUpdater/1.0 (contact@mail.example)";

    /**
     * 获取 CurseForge 下载链接
     */
    public static void getCurseForgeUrl(boolean useApiKey, String apiKey, String projectId, String fileId, String fileName, UrlCallback callback) {
        // With the API disabled no request is made: fileId and fileName are used as given,
        // projectId and apiKey are ignored, and the URL is reported synchronously.
        if (!useApiKey) {
            // 使用内置链接
            String url = buildCurseForgeCdnUrl(fileId, fileName);
            callback.onSuccess(url);
            return;
        }

        // Key and project ID are validated only on the API path; null and empty both fail before
        // any request is sent.
        if (apiKey == null || apiKey.isEmpty()) {
            callback.onError("API Key is empty");
            return;
        }

        if (projectId == null || projectId.isEmpty()) {
            callback.onError("Project ID is empty");
            return;
        }

        // 使用 CurseForge API 获取最新文件
        OkHttpClient client = HttpClient.getInstance();
        // The query fixes game version 1.21.1 and asks for the first page of at most ten files;
        // the key travels in the x-api-key header.
        Request request = new Request.Builder()
                .url("https://api.curseforge.com/v1/mods/" + projectId + "/files?gameVersion=1.21.1&modLoaderType=6&index=0&pageSize=10")
                .addHeader("x-api-key", apiKey)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callback.onError("Network error: " + e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // try-with-resources closes the response on every return, including the early
                // error returns, which releases the connection.
                try (response) {
                    int code = response.code();

                    // Specific status codes are checked before isSuccessful so they get their own
                    // messages; any other non-2xx code falls through to the generic HTTP error
                    // with code and reason.
                    if (code == 401 || code == 403) {
                        callback.onError("Invalid API Key");
                        return;
                    }

                    if (code == 404) {
                        callback.onError("Project ID not found");
                        return;
                    }

                    if (code == 429) {
                        callback.onError("Rate limited, please try again later");
                        return;
                    }

                    if (!response.isSuccessful()) {
                        callback.onError("HTTP error: " + code + " - " + response.message());
                        return;
                    }

                    if (response.body() == null) {
                        callback.onError("Empty response from API");
                        return;
                    }

                    // string() reads the whole body and can be consumed only once, so it is called
                    // after the null check and kept in body.
                    String body = response.body().string();
                    if (body.isEmpty()) {
                        callback.onError("Empty response from API");
                        return;
                    }

                    // 解析 JSON 获取最新文件的下载链接
                    JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                    JsonArray dataArray = root.getAsJsonArray("data");

                    if (dataArray.isEmpty()) {
                        callback.onError("No mod files found");
                        return;
                    }

                    // The first element is treated as the newest file, so the result depends on
                    // the order the API returns; its numeric id is turned back into a string for
                    // the CDN path.
                    JsonObject latestFile = dataArray.get(0).getAsJsonObject();
                    int latestFileId = latestFile.get("id").getAsInt();
                    String latestFileName = latestFile.get("fileName").getAsString();

                    // 构建 CDN 下载链接
                    String downloadUrl = buildCurseForgeCdnUrl(String.valueOf(latestFileId), latestFileName);
                    callback.onSuccess(downloadUrl);

                } catch (Exception e) {
                    // This also catches exceptions thrown by callback.onSuccess above, so a
                    // failing success handler is followed by an onError call.
                    callback.onError("Parse error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取 Modrinth 下载链接
     */
    public static void getModrinthUrl(String projectId, UrlCallback callback) {
        if (projectId == null || projectId.isEmpty()) {
            callback.onError("Project ID is empty");
            return;
        }

        OkHttpClient client = HttpClient.getInstance();
        Request request = new Request.Builder()
                .url("https://api.modrinth.com/v2/project/" + projectId + "/version")
                .header("User-Agent", USER_AGENT)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callback.onError("Network error: " + e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try (response) {
                    int code = response.code();

                    // There is no 401/403 case here because no key is sent; those codes end in the
                    // generic HTTP error.
                    if (code == 404) {
                        callback.onError("Project ID not found");
                        return;
                    }

                    if (code == 429) {
                        callback.onError("Rate limited, please try again later");
                        return;
                    }

                    if (!response.isSuccessful()) {
                        callback.onError("HTTP error: " + code + " - " + response.message());
                        return;
                    }

                    if (response.body() == null) {
                        callback.onError("Empty response from API");
                        return;
                    }

                    String body = response.body().string();
                    if (body.isEmpty()) {
                        callback.onError("Empty response from API");
                        return;
                    }

                    // 解析 JSON，取第一个支持 1.21.1 的版本中的 jar 文件
                    JsonArray versionsArray = JsonParser.parseString(body).getAsJsonArray();

                    for (JsonElement element : versionsArray) {
                        JsonObject version = element.getAsJsonObject();

                        // 检查 Game Version
                        JsonArray gameVersions = version.get("game_versions").getAsJsonArray();
                        boolean supported = false;
                        for (JsonElement gameVersion : gameVersions) {
                            // Exact string match: an entry such as "1.21" or "1.21.1-rc1" does not
                            // count.
                            if (gameVersion.getAsString().equals("1.21.1")) {
                                supported = true;
                            }
                        }

                        if (!supported) {
                            continue;
                        }

                        JsonArray files = version.get("files").getAsJsonArray();
                        for (JsonElement fileElement : files) {
                            JsonObject file = fileElement.getAsJsonObject();
                            String filename = file.get("filename").getAsString();
                            // Only the name suffix is tested, case-sensitively, so "mod.JAR" is
                            // skipped; the first matching file's url is returned unchanged.
                            if (filename.endsWith(".jar")) {
                                String downloadUrl = file.get("url").getAsString();
                                callback.onSuccess(downloadUrl);
                                return;
                            }
                        }
                    }

                    callback.onError("No mod files found");

                } catch (Exception e) {
                    callback.onError("Parse error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 构建 CurseForge CDN 下载链接
     */
    private static String buildCurseForgeCdnUrl(String fileId, String fileName) {
        // ID 被分为两部分：fileId / 1000 和 fileId % 1000
        // Worked examples: "1234567" gives "1234"/"567"; "6907095" gives "6907"/"95", without
        // leading zeros; "123" gives "0"/"123".
        String prefix = fileId.length() > 3 ? fileId.substring(0, fileId.length() - 3) : "0";
        // The lookahead keeps the last digit, so an all-zero tail still leaves one zero: "1000"
        // gives "1"/"0", and "105" gives "0"/"105".
        String suffix = fileId.substring(Math.max(0, fileId.length() - 3)).replaceFirst("^0+(?=\\d)", "");
        return String.format("https://mediafilez.forgecdn.net/files/%s/%s/%s", prefix, suffix, fileName);
    }

    /**
     * URL 获取回调接口
     */
    public interface UrlCallback {
        /**
         * downloadUrl is either a built forgecdn link or the url string copied from a Modrinth
         * file entry.
         */
        void onSuccess(String downloadUrl);

        void onError(String errorMessage);
    }
}
