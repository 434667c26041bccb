// Stand-in for Cloth Config's AutoConfig: registers a config class, holds its object and gives its screen.
package me.shedaniel.autoconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.minecraft.client.gui.screens.Screen;

public class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new ConcurrentHashMap<>();

    /** Reads the config from its file (the defaults are written there when it is missing). */
    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> factory) {
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) {
            throw new RuntimeException(configClass + " is not annotated with @Config");
        }
        T config = factory.create(definition, configClass).deserialize();
        ConfigHolder<T> holder = () -> config;
        // Registering the same class again replaces its holder in this stub; Cloth Config's
        // AutoConfig throws for a class already registered.
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) {
            throw new RuntimeException("Config '" + configClass + "' has not been registered");
        }
        return holder;
    }

    public static <T extends ConfigData> Supplier<Screen> getConfigScreen(Class<T> configClass, Screen parent) {
        return () -> new ClothConfigScreen(parent, configClass.getAnnotation(Config.class).name(), getConfigHolder(configClass).getConfig());
    }
}
