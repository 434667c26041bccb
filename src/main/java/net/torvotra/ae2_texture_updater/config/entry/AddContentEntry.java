/*
 * Holds one add rule, a file path and the content to add, and both fields appear in the config
 * screen with tooltips. The no-argument constructor leaves both fields null.
 */
package net.torvotra.ae2_texture_updater.config.entry;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

public class AddContentEntry {

    @ConfigEntry.Gui.Tooltip
    private String path;

    @ConfigEntry.Gui.Tooltip
    private String addContent;

    public AddContentEntry() {}

    public AddContentEntry(String path, String addContent) {
        this.path = path;
        this.addContent = addContent;
    }

    public String getAddContent() {
        return addContent;
    }

    public void setAddContent(String addContent) {
        this.addContent = addContent;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
