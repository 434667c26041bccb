// Stand-in for Minecraft 1.20.1's GuiGraphics: draws nothing and keeps the text it is given.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<Component> drawn = new ArrayList<>();

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        drawn.add(text);
        return x + text.getString().length() * 6;
    }
}
