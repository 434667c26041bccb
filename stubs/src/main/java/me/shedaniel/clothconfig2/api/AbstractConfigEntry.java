// Stand-in for Cloth Config's AbstractConfigEntry: one option with its label and value.
package me.shedaniel.clothconfig2.api;

import net.minecraft.network.chat.Component;

public abstract class AbstractConfigEntry<T> {
    public abstract Component getFieldName();

    public abstract T getValue();
}
