// Stand-in for Minecraft's Language: English text from the loaded mods' assets/<modid>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public class Language {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Language instance;

    private final Map<String, String> storage = new HashMap<>();

    /** Reads the language files of the mods in ModList through the given class loader. */
    public static synchronized void load(ClassLoader loader) {
        Language language = new Language();
        ModList.get().getMods().forEach(mod -> {
            try {
                // Only en_us files of listed mods are read, where Minecraft layers the chosen
                // language over English from every resource pack.
                Enumeration<URL> files = loader.getResources("assets/" + mod.getModId() + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> language.storage.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        instance = language;
    }

    /**
     * Loads on first use from the context class loader; Minecraft's instance is replaced by its
     * language manager on each resource reload.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            load(Thread.currentThread().getContextClassLoader());
        }
        return instance;
    }

    /** The translated text with its %s and %n$s filled in; the key itself where no file has it. */
    public String format(String key, Object... args) {
        String pattern = storage.get(key);
        if (pattern == null) {
            return key;
        }
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) {
                value = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
