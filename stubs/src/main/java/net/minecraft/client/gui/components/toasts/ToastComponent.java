// Stand-in for Minecraft 1.20.1's ToastComponent: keeps and prints the toasts it is given.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<SystemToast> toasts = new ArrayList<>();

    public void addToast(SystemToast toast) {
        toasts.add(toast);
        System.out.println("[toast] " + toast.getTitle().getString() + " " + toast.getMessage().getString());
    }

    public List<SystemToast> getToasts() {
        return toasts;
    }
}
