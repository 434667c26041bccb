/*
 * Adds a button that opens LogScreen to one particular Cloth Config screen, handing it that config
 * screen. On each client ScreenEvent.Init it accepts only an AbstractConfigScreen whose categories
 * include a marker category, which it finds by reflection. Other config screens built with the
 * same library are left alone.
 */
package net.torvotra.ae2_texture_updater.gui;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import me.shedaniel.clothconfig2.api.AbstractConfigEntry;
import me.shedaniel.clothconfig2.gui.AbstractConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.torvotra.ae2_texture_updater.message.LogScreen;

import org.apache.commons.compress.utils.Lists;

@Mod.EventBusSubscriber(modid = "ae2_texture_updater", value = Dist.CLIENT)
public class LogButtonHandler {

    @SubscribeEvent
    public static void onGuiInit(ScreenEvent.Init event) {
        Screen screen = event.getScreen();
        // Only add button to AE2 config screen by checking distinctive elements
        if (screen instanceof AbstractConfigScreen configScreen && isAE2ConfigScreen(configScreen)) {
            Button button = Button.m_253074_(
                            Component.m_237115_("screen.ae2_texture_updater.log_screen.button.open"),
                            b -> Minecraft.m_91087_().m_91152_(new LogScreen(screen))
                    )
                    .m_252987_(screen.f_96543_ - 70, 5, 60, 20)
                    .m_253136_();

            event.addListener(button);
        }
    }

    /**
     * Check if the opened screen is the AE2 Texture Updater config screen
     * by checking for the marker category "__ae2_config_marker".
     */
    private static boolean isAE2ConfigScreen(AbstractConfigScreen configScreen) {
        try {
            // getDeclaredMethod looks only at methods declared on AbstractConfigScreen itself, not
            // on subclasses; setAccessible allows the call even if the method is not public.
            Method method = AbstractConfigScreen.class.getDeclaredMethod("getCategorizedEntries");
            method.setAccessible(true);
            Map<Component, List<AbstractConfigEntry<?>>> categorizedEntries =
                    (Map<Component, List<AbstractConfigEntry<?>>>) method.invoke(configScreen);

            List<Component> components = Lists.newArrayList(categorizedEntries.keySet().iterator());
            // contains relies on Component equality, so the key must match the category's
            // translation key exactly; a renamed marker category makes every check false and the
            // button never appears.
            return components.contains(Component.m_237115_("text.autoconfig.ae2_texture_updater.category.__ae2_config_marker"));
        } catch (Exception e) {
            // If reflection fails, return false to be safe
            return false;
        }
    }
}
