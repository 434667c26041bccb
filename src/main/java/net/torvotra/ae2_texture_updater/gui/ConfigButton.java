/*
 * Defines a button with a one-character label rendered in the config_button_image_font font;
 * pressing it on the client builds the AutoConfig screen for ModConfig and shows it.
 */
package net.torvotra.ae2_texture_updater.gui;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.torvotra.ae2_texture_updater.config.ModConfig;

public class ConfigButton extends Button {
    public ConfigButton(int x, int y) {
        super(
                Button.m_253074_(Component.m_237113_("\uE000").m_130948_(Style.f_131099_.m_131150_(ResourceLocation.fromNamespaceAndPath("ae2_texture_updater", "config_button_image_font")).m_178520_(0xFFFFFF)),
                        ConfigButton::click)
                        .m_252794_(x, y) // Position
                        .m_253046_(20, 20) // Size
        );
    }

    public static void click(Button b) {
        // The screen is built only on the physical client; on any other dist the press does
        // nothing.
        if(FMLEnvironment.dist == Dist.CLIENT){
            // getConfigScreen returns a supplier, and get() builds the screen that is then handed
            // to the client instance.
            Screen screen = AutoConfig.getConfigScreen(ModConfig.class, Minecraft.m_91087_().f_91080_).get();
            Minecraft.m_91087_().m_91152_(screen);
        }
    }
}
