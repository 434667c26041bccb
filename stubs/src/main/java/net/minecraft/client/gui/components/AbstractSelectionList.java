// Stand-in for Minecraft 1.20.1's AbstractSelectionList: rows of entries, drawn one under another.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> implements Renderable, GuiEventListener {
    protected final Minecraft f_93386_;
    protected int f_93388_;
    protected int y0;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.y0 = y0;
        this.itemHeight = itemHeight;
    }

    /**
     * The flag is ignored here, while Minecraft's list keeps it to decide whether to draw its
     * background.
     */
    public void m_93488_(boolean renderBackground) {
    }

    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void m_93516_() {
        children.clear();
    }

    public List<E> children() {
        return children;
    }

    public int m_5747_() {
        return f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    /** Draws the row at this index. */
    public void renderEntry(GuiGraphics graphics, int index, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, the row top leaves out scrolling and any header, so rows never move.
        int top = y0 + 4 + index * itemHeight;
        boolean hovering = mouseY >= top && mouseY < top + itemHeight && mouseX >= m_5747_() && mouseX < m_5747_() + m_5759_();
        children.get(index).m_6311_(graphics, index, top, m_5747_(), m_5759_(), itemHeight - 4, mouseX, mouseY, hovering, partialTick);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < children.size(); i++) {
            renderEntry(graphics, i, mouseX, mouseY, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
