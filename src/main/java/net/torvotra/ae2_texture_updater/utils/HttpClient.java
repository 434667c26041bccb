/*
 * Supplies one shared OkHttpClient, built lazily on first use from the download settings in
 * AE2TextureUpdater.CONFIG. Connect, read, write and whole-call timeouts come from the configured
 * seconds; when the proxy is enabled the client routes through an HTTP or SOCKS proxy, and
 * optionally answers proxy challenges with Basic credentials. Because the client is built once,
 * config changes made after the first call do not affect it.
 */
package net.torvotra.ae2_texture_updater.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import net.torvotra.ae2_texture_updater.AE2TextureUpdater;
import net.torvotra.ae2_texture_updater.config.ModConfig;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class HttpClient {
    /**
     * Volatile so the double-checked lock below publishes a fully built client to other threads.
     */
    private static volatile OkHttpClient instance;

    @NotNull
    public static OkHttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                // Second check inside the lock keeps two threads that both saw null from building
                // two clients.
                if (instance == null) {
                    OkHttpClient baseClient = new OkHttpClient.Builder()
                            .connectTimeout(AE2TextureUpdater.CONFIG.download.connect_timeout_seconds, TimeUnit.SECONDS)
                            .readTimeout(AE2TextureUpdater.CONFIG.download.download_timeout_seconds, TimeUnit.SECONDS)
                            .writeTimeout(AE2TextureUpdater.CONFIG.download.download_timeout_seconds, TimeUnit.SECONDS)
                            .callTimeout(AE2TextureUpdater.CONFIG.download.connect_timeout_seconds +
                                    AE2TextureUpdater.CONFIG.download.download_timeout_seconds, TimeUnit.SECONDS)
                            .build();

                    if (AE2TextureUpdater.CONFIG.download.proxy.enabled) {
                        OkHttpClient proxiedClient = baseClient.newBuilder()
                                .proxy(new Proxy(
                                        AE2TextureUpdater.CONFIG.download.proxy.proxyType == ModConfig.ProxyType.HTTP
                                                ? Proxy.Type.HTTP
                                                : Proxy.Type.SOCKS,
                                        new InetSocketAddress(
                                                AE2TextureUpdater.CONFIG.download.proxy.host,
                                                AE2TextureUpdater.CONFIG.download.proxy.port
                                        )
                                ))
                                .build();

                        if (AE2TextureUpdater.CONFIG.download.proxy.useAuthorization) {
                            instance = proxiedClient.newBuilder()
                                    .proxyAuthenticator((route, response) -> {
                                        String credential = Credentials.basic(
                                                AE2TextureUpdater.CONFIG.download.proxy.username,
                                                AE2TextureUpdater.CONFIG.download.proxy.password
                                        );
                                        return response.request().newBuilder()
                                                .header("Proxy-Authorization", credential)
                                                .build();
                                    })
                                    .build();
                        } else {
                            instance = proxiedClient;
                        }
                    } else {
                        instance = baseClient;
                    }
                }
            }
        }
        return instance;
    }
}
