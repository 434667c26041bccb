// Stand-in for Minecraft 1.20.1's title screen with Forge's Mods button, placed like the real ones.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.ModListScreen;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft 1.20.1 (stand-in)"));
    }

    @Override
    protected void m_7856_() {
        int l = f_96544_ / 4 + 48;
        // Each button but Mods and Quit Game only prints a line, where Minecraft's would act; no
        // Accessibility button is added.
        Button.OnPress absent = b -> System.out.println("[game] " + b.getMessage().getString() + " is not part of this stand-in");
        m_142416_(Button.m_253074_(Component.m_237113_("Singleplayer"), absent).m_252987_(f_96543_ / 2 - 100, l, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Multiplayer"), absent).m_252987_(f_96543_ / 2 - 100, l + 24, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Mods"), b -> f_96541_.m_91152_(new ModListScreen(this))).m_252987_(f_96543_ / 2 - 100, l + 48, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Minecraft Realms"), absent).m_252987_(f_96543_ / 2 + 2, l + 48, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Language"), absent).m_252987_(f_96543_ / 2 - 124, l + 84, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Options..."), absent).m_252987_(f_96543_ / 2 - 100, l + 84, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Quit Game"), b -> f_96541_.stop()).m_252987_(f_96543_ / 2 + 2, l + 84, 98, 20).m_253136_());
    }
}
