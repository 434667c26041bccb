/*
 * Describes one mod to process: its mod id plus the identifiers used to find it on CurseForge
 * (project id, file id, file name) or on Modrinth. The no-argument constructor sets every field to
 * an empty string, so a fresh entry fails isValid until a mod id and a source id are filled in.
 */
package net.torvotra.ae2_texture_updater.config.entry;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

/**
 * Entry for a single mod in the mods list
 */
public class ModEntry {
    @ConfigEntry.Gui.Tooltip
    private String modId;
    
    @ConfigEntry.Gui.Tooltip
    private String curseForgeProjectId;
    
    @ConfigEntry.Gui.Tooltip
    private String curseForgeFileId;
    
    @ConfigEntry.Gui.Tooltip
    private String curseForgeFileName;
    
    @ConfigEntry.Gui.Tooltip
    private String modrinthId;

    public ModEntry() {
        this.modId = "";
        this.curseForgeProjectId = "";
        this.curseForgeFileId = "";
        this.curseForgeFileName = "";
        this.modrinthId = "";
    }
    
    public ModEntry(String modId, String curseForgeProjectId, String curseForgeFileId, String curseForgeFileName, String modrinthId) {
        this.modId = modId;
        this.curseForgeProjectId = curseForgeProjectId;
        this.curseForgeFileId = curseForgeFileId;
        this.curseForgeFileName = curseForgeFileName;
        this.modrinthId = modrinthId;
    }
    
    // Getters and setters
    public String getModId() { return modId; }
    public void setModId(String modId) { this.modId = modId; }
    
    public String getCurseForgeProjectId() { return curseForgeProjectId; }
    public void setCurseForgeProjectId(String curseForgeProjectId) { this.curseForgeProjectId = curseForgeProjectId; }
    
    public String getCurseForgeFileId() { return curseForgeFileId; }
    public void setCurseForgeFileId(String curseForgeFileId) { this.curseForgeFileId = curseForgeFileId; }
    
    public String getModrinthId() { return modrinthId; }
    public void setModrinthId(String modrinthId) { this.modrinthId = modrinthId; }

    public String getCurseForgeFileName() {
        return curseForgeFileName;
    }

    public void setCurseForgeFileName(String curseForgeFileName) {
        this.curseForgeFileName = curseForgeFileName;
    }

    /**
     * Validate the mod entry configuration
     */
    public boolean isValid() {
        // Requires a non-empty mod id and at least one source: a CurseForge file id or a Modrinth
        // id. The project id and file name are not checked. For example, the default
        // ae2netanalyser entry has an empty Modrinth id but file id 7622554, so it passes.
        return modId != null && !modId.isEmpty() && 
               ((curseForgeFileId != null && !curseForgeFileId.isEmpty()) || 
                (modrinthId != null && !modrinthId.isEmpty()));
    }
}
