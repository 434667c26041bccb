// Stand-in for Minecraft 1.20.1's Component: literal and translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: this component's own text, translated where it is a key, then its siblings'. */
    String getString();
}
