// Stand-in for Cloth Config's AbstractConfigScreen.
package me.shedaniel.clothconfig2.gui;

import java.util.List;
import java.util.Map;

import me.shedaniel.clothconfig2.api.AbstractConfigEntry;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractConfigScreen extends Screen {
    protected final Screen parent;

    protected AbstractConfigScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    public abstract Map<Component, List<AbstractConfigEntry<?>>> getCategorizedEntries();

    @Override
    public void m_7379_() {
        // Goes straight to the parent; Cloth Config first confirms unsaved edits.
        f_96541_.m_91152_(parent);
    }
}
