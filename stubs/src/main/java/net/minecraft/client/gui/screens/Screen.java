// Stand-in for Minecraft 1.20.1's Screen: its widgets, its size and the client it belongs to.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private Component tooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the client when the screen opens: sets its client and size, then builds its widgets anew. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        // No Forge ScreenEvent.Init events are posted around this, unlike Forge's Screen.init.
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    protected <T extends GuiEventListener> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    protected void m_169411_(GuiEventListener widget) {
        children.remove(widget);
        renderables.remove(widget);
    }

    /** How Forge's ScreenEvent.Init adds a listener. */
    public void addEventListener(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) {
            renderables.add(renderable);
        }
        children.add(widget);
    }

    public List<GuiEventListener> children() {
        return children;
    }

    public void m_257404_(Component tooltip) {
        // The tooltip is only stored; Minecraft draws it after the frame and then clears it.
        this.tooltip = tooltip;
    }

    public Component getTooltip() {
        return tooltip;
    }

    /**
     * Draws nothing, where Minecraft fills the screen behind its widgets.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }
}
