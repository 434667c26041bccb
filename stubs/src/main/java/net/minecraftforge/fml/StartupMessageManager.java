// Stand-in for Forge 47's StartupMessageManager: prints the loading screen's messages and bars.
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.progress.ProgressMeter;

public class StartupMessageManager {
    public static void addModMessage(String message) {
        System.out.println("[loading] " + message);
    }

    public static ProgressMeter addProgressBar(String name, int steps) {
        System.out.println("[progress] " + name);
        return new ProgressMeter(name, steps);
    }

    public static ProgressMeter prependProgressBar(String name, int steps) {
        return addProgressBar(name, steps);
    }
}
