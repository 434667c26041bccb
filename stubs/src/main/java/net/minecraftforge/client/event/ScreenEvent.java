// Stand-in for Forge 47's ScreenEvent.Init: posted when a screen has built its widgets.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public class ScreenEvent {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Concrete with no Pre or Post, unlike Forge, where Init is abstract.
     */
    public static class Init extends ScreenEvent {
        public Init(Screen screen) {
            super(screen);
        }

        public List<GuiEventListener> getListenersList() {
            return List.copyOf(getScreen().children());
        }

        public void addListener(GuiEventListener listener) {
            getScreen().addEventListener(listener);
        }
    }
}
