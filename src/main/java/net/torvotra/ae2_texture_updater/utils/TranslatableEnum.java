/*
 * Lets a config enum expose a translation key and resolve it to a plain string or a chat
 * component. generateKey builds autoconfig keys, for example category download and enum http give
 * text.autoconfig.ae2_texture_updater.option.download.enum.http.
 */
package net.torvotra.ae2_texture_updater.utils;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public interface TranslatableEnum {
    String getTranslationKey();

    default String getDisplayName() {
        return I18n.m_118938_(getTranslationKey());
    }

    default MutableComponent getDisplayComponent() {
        return Component.m_237115_(getTranslationKey());
    }

    static String generateKey(String categoryPath, String enumName) {
        return String.format(
                "text.autoconfig.%s.option.%s.enum.%s",
                "ae2_texture_updater",
                categoryPath,
                enumName
        );
    }
}
