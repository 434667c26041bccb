/*
 * Holds one modify rule, a file path and the content to apply to it, both shown with tooltips in
 * the config screen. Unlike ModEntry, which starts with empty strings, the no-argument constructor
 * leaves both fields null.
 */
package net.torvotra.ae2_texture_updater.config.entry;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

public class ModifyContentEntry {

    @ConfigEntry.Gui.Tooltip
    private String path;

    @ConfigEntry.Gui.Tooltip
    private String modifyContent;

    public ModifyContentEntry() {}

    public ModifyContentEntry(String path, String modifyContent) {
        this.path = path;
        this.modifyContent = modifyContent;
    }

    public String getModifyContent() {
        return modifyContent;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
