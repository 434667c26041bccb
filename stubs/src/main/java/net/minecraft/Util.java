// Stand-in for Minecraft 1.20.1's Util: the platform opens nothing, it prints the URI it would open.
package net.minecraft;

import java.net.URI;

public class Util {
    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** The last URI the mod asked to open. */
        public static volatile URI lastOpened;

        public void m_137648_(URI uri) {
            lastOpened = uri;
            System.out.println("[open] " + uri);
        }
    }
}
