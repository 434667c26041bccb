package net.torvotra.ae2_texture_updater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.minecraft.locale.Language;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.download.ModListManager;
import net.torvotra.ae2_texture_updater.gui.ConfigButtonHandler;
import net.torvotra.ae2_texture_updater.gui.LogButtonHandler;
import net.torvotra.ae2_texture_updater.message.UserMessageManager;
import net.torvotra.ae2_texture_updater.utils.HttpClient;

import standin.ModSites;

/**
 * Does the host's part for the tests: one game folder per test JVM (the mod keeps it in static
 * state), the loaded mod list, the config file, and the mod's construction as Forge does it.
 */
public final class TestGame {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("ae2tu-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(GAME_DIR);
        ModList.get().setMods(List.of("minecraft", "forge", AE2TextureUpdater.MODID));
        Language.load(TestGame.class.getClassLoader());
        MinecraftForge.EVENT_BUS.register(ConfigButtonHandler.class);
        MinecraftForge.EVENT_BUS.register(LogButtonHandler.class);
    }

    private TestGame() {
    }

    public static Path cache() {
        return ModListManager.CACHE_DIR;
    }

    /** A config that never reaches a network: no connectivity check and no loaded mod to update. */
    public static ModConfig offlineConfig() {
        ModConfig config = new ModConfig();
        config.general.triggerMode = ModConfig.TriggerMode.ON_STARTUP;
        config.download.check_connectivity = false;
        return config;
    }

    /** Writes the config file, sets the loaded mods beside the game's own, and constructs the mod. */
    public static FMLJavaModLoadingContext start(ModConfig config, String... loadedMods) {
        writeConfig(config);
        List<String> mods = new ArrayList<>(List.of("minecraft", "forge", AE2TextureUpdater.MODID));
        mods.addAll(List.of(loadedMods));
        ModList.get().setMods(mods);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(AE2TextureUpdater.MODID);
        new AE2TextureUpdater(context);
        return context;
    }

    public static void writeConfig(ModConfig config) {
        write(GAME_DIR.resolve("config").resolve("ae2_texture_updater.json"), new Gson().toJson(config));
    }

    /** Starts the stand-in sites on a free port and points the config's proxy and the JVM's trust at them. */
    public static ModSites sites(Path data, ModConfig config, String user, String password) throws Exception {
        Path trustStore = Files.createTempFile("sites", ".p12");
        ModSites sites = new ModSites(0, data, trustStore, "test-key", user, password);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ModSites.TRUST_STORE_PASSWORD);
        config.download.proxy.enabled = true;
        config.download.proxy.host = "127.0.0.1";
        config.download.proxy.port = sites.port();
        config.download.proxy.useAuthorization = user != null;
        config.download.proxy.username = user == null ? "" : user;
        config.download.proxy.password = password == null ? "" : password;
        return sites;
    }

    /** The mod builds its HTTP client once from the config; a test that changes the proxy drops it. */
    public static void resetHttpClient() throws ReflectiveOperationException {
        var field = HttpClient.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Writes a jar whose entries are given as "path=content". */
    public static Path jar(Path file, String... entries) {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream os = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(os)) {
                for (String entry : entries) {
                    String[] parts = entry.split("=", 2);
                    jar.putNextEntry(new ZipEntry(parts[0]));
                    jar.write(parts[1].getBytes(StandardCharsets.UTF_8));
                    jar.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    public static Path write(Path file, String content) {
        try {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many messages the message log holds now. */
    public static int mark() {
        return UserMessageManager.loadMessages().size();
    }

    /** The MessageKey names of the messages recorded since the mark, each with its arguments. */
    public static List<String> messagesSince(int mark) {
        List<String> messages = new ArrayList<>();
        List<JsonElement> all = UserMessageManager.loadMessages().asList();
        for (JsonElement element : all.subList(mark, all.size())) {
            JsonObject message = element.getAsJsonObject();
            String key = message.get("key").getAsString().replace("message.ae2_texture_updater.", "").toUpperCase();
            messages.add(message.has("args") ? key + " " + message.get("args") : key);
        }
        return messages;
    }

    public static boolean has(List<String> messages, String key) {
        return messages.stream().anyMatch(m -> m.equals(key) || m.startsWith(key + " "));
    }
}
