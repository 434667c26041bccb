// Stand-in for Minecraft 1.20.1's Style: colour and font of a text component.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style f_131099_ = new Style(null, null);

    private final Integer color;
    private final ResourceLocation font;

    private Style(Integer color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    public Integer getColor() {
        return color;
    }

    public ResourceLocation getFont() {
        return font;
    }

    public Style m_131150_(ResourceLocation font) {
        return new Style(color, font);
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, font);
    }

    public Style m_131140_(ChatFormatting formatting) {
        // Only the colour is taken from the formatting; Minecraft's also applies bold, italic and
        // other formats and reset.
        return new Style(formatting.getColor(), font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, font);
    }
}
