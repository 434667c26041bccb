// Stand-in for Minecraft 1.20.1's client: the open screen, the clipboard, toasts, the font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen f_91080_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font f_91062_ = new Font();
    private final ToastComponent toasts = new ToastComponent();
    private volatile boolean running = true;
    private int width = 854;
    private int height = 480;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    /** Opens a screen: it gets this client, the window size and its widgets anew, then ScreenEvent.Init is posted. */
    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, width, height);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init(screen));
        }
    }

    /** Tasks for the client's thread run at once here. */
    public void execute(Runnable task) {
        task.run();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
