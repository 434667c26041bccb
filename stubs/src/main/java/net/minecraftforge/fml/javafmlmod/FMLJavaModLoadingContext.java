// Stand-in for Forge 47's FMLJavaModLoadingContext: keeps the extension points a mod registers.
package net.minecraftforge.fml.javafmlmod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class FMLJavaModLoadingContext {
    /** Each constructed mod's context, by mod id. */
    public static final Map<String, FMLJavaModLoadingContext> CONTEXTS = new LinkedHashMap<>();

    private final Map<Class<?>, Supplier<?>> extensions = new LinkedHashMap<>();

    public FMLJavaModLoadingContext(String modId) {
        CONTEXTS.put(modId, this);
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> T getExtension(Class<T> point) {
        Supplier<?> supplier = extensions.get(point);
        return supplier == null ? null : point.cast(supplier.get());
    }
}
