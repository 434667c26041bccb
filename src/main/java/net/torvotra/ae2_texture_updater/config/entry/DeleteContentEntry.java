package net.torvotra.ae2_texture_updater.config.entry;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

public class DeleteContentEntry {

    @ConfigEntry.Gui.Tooltip
    private String path;

    /**
     * The no-argument constructor leaves path null, so code reading an unfilled entry must handle
     * null values.
     */
    public DeleteContentEntry() {}

    public DeleteContentEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
