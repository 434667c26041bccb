/*
 * Pairs an old mod id with the new id it maps to, and the no-argument constructor starts both as
 * empty strings.
 */
package net.torvotra.ae2_texture_updater.config.entry;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

/**
 * Entry for mod ID mapping (old modId -> new modId)
 */
public class ModIdMappingEntry {
    @ConfigEntry.Gui.Tooltip
    private String oldModId;
    
    @ConfigEntry.Gui.Tooltip
    private String newModId;
    
    public ModIdMappingEntry() {
        this.oldModId = "";
        this.newModId = "";
    }
    
    public ModIdMappingEntry(String oldModId, String newModId) {
        this.oldModId = oldModId;
        this.newModId = newModId;
    }
    
    // Getters and setters
    public String getOldModId() { return oldModId; }
    public void setOldModId(String oldModId) { this.oldModId = oldModId; }
    
    public String getNewModId() { return newModId; }
    public void setNewModId(String newModId) { this.newModId = newModId; }

    /**
     * Validate the mod ID mapping entry
     */
    public boolean isValid() {
        // Both ids must be non-null and non-empty. An entry that maps an id to itself still
        // passes, since the two ids are never compared.
        return oldModId != null && !oldModId.isEmpty() && 
               newModId != null && !newModId.isEmpty();
    }
}
