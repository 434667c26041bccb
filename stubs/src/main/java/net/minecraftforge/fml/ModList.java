// Stand-in for Forge 47's ModList: the loaded mods, set by the host.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile List<IModInfo> mods = List.of();

    public static ModList get() {
        return INSTANCE;
    }

    public void setMods(List<String> modIds) {
        mods = modIds.stream().map(id -> (IModInfo) () -> id).toList();
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
