// Stand-in for Minecraft 1.20.1's I18n.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        // Only %s, %n$s and %% are filled, unlike Minecraft's String.format.
        return Language.getInstance().format(key, args);
    }
}
