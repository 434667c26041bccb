package net.torvotra.ae2_texture_updater.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.commons.lang3.mutable.MutableObject;

@Mod.EventBusSubscriber(modid = "ae2_texture_updater", value = Dist.CLIENT)
public class ConfigButtonHandler {
    /**
     * Adds a ConfigButton to the main menu, placed relative to the first widget on the screen.
     * @param event An object containing details about the Forge event that was triggered.
     */
    @SubscribeEvent
    public static void onGuiInit(ScreenEvent.Init event){
        // Holds the button outside the lambda, since a lambda cannot assign a local variable. It
        // stays null unless a title screen has at least one widget.
        MutableObject<GuiEventListener> toAdd = new MutableObject<>(null);
        // Only run on the main menu
        if (event.getScreen() instanceof TitleScreen) {
            // Loop through the GUI's children
            event.getListenersList().stream()
                    // Filter for AbstractWidgets
                    .filter(w -> w instanceof AbstractWidget)
                    // Cast the widget as an AbstractWidget for further examination
                    .map(w -> (AbstractWidget) w)
                    // Take the first widget
                    .findFirst()
                    // Add MOD button if found
                    .ifPresent(w -> {
                        // Place the new button 48 px left of and 84 px below the found widget
                        toAdd.setValue(new ConfigButton(w.m_252754_() - 48, w.m_252907_() + 84));
                    });
        }
        // Adding happens after the stream finishes, so the listener list is not changed while it
        // is being streamed.
        if (toAdd.getValue() != null) {
            event.addListener(toAdd.getValue());
        }
    }
}
