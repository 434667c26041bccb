// Stand-in for the screen AutoConfig builds: the config's categories and options, shown read-only, and Done.
package me.shedaniel.clothconfig2.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.clothconfig2.api.AbstractConfigEntry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClothConfigScreen extends AbstractConfigScreen {
    private final Map<Component, List<AbstractConfigEntry<?>>> categories = new LinkedHashMap<>();

    public ClothConfigScreen(Screen parent, String name, Object config) {
        super(parent, Component.m_237115_("text.autoconfig." + name + ".title"));
        for (Field field : config.getClass().getFields()) {
            ConfigEntry.Category category = field.getAnnotation(ConfigEntry.Category.class);
            Component key = Component.m_237115_("text.autoconfig." + name + ".category." + (category == null ? "default" : category.value()));
            addEntries(categories.computeIfAbsent(key, k -> new ArrayList<>()), "text.autoconfig." + name + ".option.", config, field);
        }
    }

    private static void addEntries(List<AbstractConfigEntry<?>> entries, String prefix, Object owner, Field field) {
        Object value;
        try {
            value = field.get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String path = prefix + field.getName();
        // Nested fields are flattened into the enclosing category in this stub, where Cloth Config
        // shows a collapsible subcategory.
        if (field.isAnnotationPresent(ConfigEntry.Gui.CollapsibleObject.class) && !(value instanceof Collection<?>)) {
            for (Field inner : value.getClass().getFields()) {
                if (!Modifier.isStatic(inner.getModifiers())) {
                    addEntries(entries, path + ".", value, inner);
                }
            }
            return;
        }
        Component label = Component.m_237115_(path);
        entries.add(new AbstractConfigEntry<Object>() {
            @Override
            public Component getFieldName() {
                return label;
            }

            @Override
            public Object getValue() {
                return value;
            }
        });
    }

    @Override
    public Map<Component, List<AbstractConfigEntry<?>>> getCategorizedEntries() {
        return categories;
    }

    @Override
    protected void m_7856_() {
        // Only Done is added and nothing is saved; Cloth Config's screen has editable entries and
        // Cancel and Save buttons.
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 100, f_96544_ - 26, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = 30;
        for (var category : categories.entrySet()) {
            graphics.m_280430_(f_96547_, category.getKey(), 10, y, 0xFFFFFF);
            for (AbstractConfigEntry<?> entry : category.getValue()) {
                Object value = entry.getValue();
                String shown = value instanceof Collection<?> c ? c.size() + " entries" : String.valueOf(value);
                y += 12;
                graphics.m_280430_(f_96547_, Component.m_237113_("  ").m_7220_(entry.getFieldName()).m_7220_(Component.m_237113_(": " + shown)), 10, y, 0xFFFFFF);
            }
            y += 12;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
