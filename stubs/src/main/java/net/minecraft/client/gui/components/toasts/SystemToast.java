// Stand-in for Minecraft 1.20.1's SystemToast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final Component title;
    private final Component message;

    public SystemToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    /**
     * Ignores the id; Minecraft updates a shown toast with that id.
     */
    public static void m_94855_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        toasts.addToast(new SystemToast(title, message));
    }

    public Component getTitle() {
        return title;
    }

    public Component getMessage() {
        return message;
    }

    public enum SystemToastIds {
        TUTORIAL_HINT
    }
}
