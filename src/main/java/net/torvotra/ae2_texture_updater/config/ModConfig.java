/*
 * Declares the client-side settings tree that AutoConfig loads, saves and renders as a config
 * screen under the name ae2_texture_updater. The root holds three collapsible groups: general
 * options with the list of mods to process and old-to-new mod id pairs, download tuning with
 * nested proxy settings, and lists of file paths whose content is added, modified or deleted. Each
 * List is wrapped in a small holder class with a public entries field, and some holder
 * constructors seed default entries into every new instance. The three enums each compute a
 * translation key per constant and turn it into a display label on the client.
 */
package net.torvotra.ae2_texture_updater.config;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.torvotra.ae2_texture_updater.config.entry.AddContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.DeleteContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModIdMappingEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModifyContentEntry;
import net.torvotra.ae2_texture_updater.utils.TranslatableEnum;

/**
 * Configuration class for AE2 Texture Updater mod
 */
@Config(name = "ae2_texture_updater")
@Config.Gui.CategoryBackground(category = "__ae2_config_marker", background = "minecraft:textures/block/cherry_planks.png")
@OnlyIn(Dist.CLIENT)
public class ModConfig implements ConfigData {
    
    /**
     * All three groups use the same category marker, so they share one tab drawn over the
     * background named in the class annotation.
     */
    @ConfigEntry.Gui.CollapsibleObject
    @ConfigEntry.Category("__ae2_config_marker")
    public General general = new General();

    @ConfigEntry.Gui.CollapsibleObject
    @ConfigEntry.Category("__ae2_config_marker")
    public Download download = new Download();

    @ConfigEntry.Gui.CollapsibleObject
    @ConfigEntry.Category("__ae2_config_marker")
    public Modify modify = new Modify();
    
    public static class General {
        /**
         * Shown as a button that cycles through the TriggerMode constants, starting at
         * ON_MOD_CHANGE.
         */
        @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
        @ConfigEntry.Gui.Tooltip
        public TriggerMode triggerMode = TriggerMode.ON_MOD_CHANGE;
        @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
        @ConfigEntry.Gui.Tooltip(count = 2)
        public DownloadSource downloadSource = DownloadSource.CURSEFORGE;
        /**
         * The flag and the key are independent fields; nothing in this class links them or checks
         * the key's contents.
         */
        @ConfigEntry.Gui.Tooltip(count = 2)
        public boolean useApiKey = false;
        @ConfigEntry.Gui.Tooltip
        public String curseForgeApiKey = "";
        /**
         * A new instance starts with the nineteen default mods added by the ModList constructor.
         */
        @ConfigEntry.Gui.CollapsibleObject
        @ConfigEntry.Gui.Tooltip(count = 2)
        public ModList modsToUpdate = new ModList();

        /**
         * Seeded with two pairs whose old ids, ae2insertexportcard and expatternprovider, are also
         * mod ids in the default ModList.
         */
        @ConfigEntry.Gui.CollapsibleObject
        @ConfigEntry.Gui.Tooltip(count = 2)
        public ModIdMappingList modIdMapping = new ModIdMappingList();

        @ConfigEntry.Gui.Tooltip
        public boolean debugMode = false;
    }

    public static class Download {
        /**
         * The slider keeps threads between 1 and 32. The other int fields in this group have no
         * bound annotation, so the screen accepts any int for them, including zero or negative
         * values.
         */
        @ConfigEntry.BoundedDiscrete(min = 1, max = 32)
        @ConfigEntry.Gui.Tooltip
        public int threads = 5;
        @ConfigEntry.Gui.Tooltip
        public int connect_timeout_seconds = 20;
        @ConfigEntry.Gui.Tooltip
        public int download_timeout_seconds = 80;
        @ConfigEntry.Gui.Tooltip
        public int retry_count = 3;
        @ConfigEntry.Gui.Tooltip
        public int retry_delay_ms = 1000;
        @ConfigEntry.Gui.Tooltip
        public int speed_limit_kb = 0;
        @ConfigEntry.Gui.CollapsibleObject
        @ConfigEntry.Gui.Tooltip
        public Proxy proxy = new Proxy();
        @ConfigEntry.Gui.Tooltip
        public boolean check_connectivity = true;
    }

    public static class Modify {
        /**
         * PrefixText puts a line of text above the add list on the screen.
         */
        @ConfigEntry.Gui.PrefixText
        @ConfigEntry.Gui.Tooltip(count = 2)
        @ConfigEntry.Gui.CollapsibleObject
        public AddContentList addContentList = new AddContentList();
        @ConfigEntry.Gui.Tooltip
        @ConfigEntry.Gui.CollapsibleObject
        public ModifyContentList modifyContentList = new ModifyContentList();

        @ConfigEntry.Gui.Tooltip
        @ConfigEntry.Gui.CollapsibleObject
        public DeleteContentList deleteContentList = new DeleteContentList();

    }
    /**
     * The list is wrapped in an object so that the field holding it can carry CollapsibleObject,
     * which applies to object-typed fields.
     */
    public static class ModList {
        public List<ModEntry> entries = new ArrayList<>();

        /**
         * Each call passes five values in ModEntry constructor order: mod id, CurseForge project
         * id, CurseForge file id, CurseForge file name and Modrinth id.
         */
        public ModList() {
            entries.add(new ModEntry("ae2", "223794", "7027323", "appliedenergistics2-19.2.17.jar", "XxWD5pD3"));
            entries.add(new ModEntry("ae2additions", "493962", "7661276", "AEAdditions-1.21.1-6.0.2.jar", "BaiPFaoT"));
            entries.add(new ModEntry("ae2wtlib", "459929", "7693114", "ae2wtlib-19.4.1.jar", "pNabrMMw"));
            entries.add(new ModEntry("merequester", "688367", "7844592", "merequester-neoforge-1.21.1-1.4.2.jar", "E6BFl96N"));
            // The Modrinth id is empty here, but the entry still passes ModEntry.isValid because
            // the CurseForge file id is set.
            entries.add(new ModEntry("ae2netanalyser", "961856", "7622554", "AE2NetworkAnalyzer-1.21-2.1.5-neoforge.jar", ""));
            entries.add(new ModEntry("ae2insertexportcard", "982512", "7579936", "ae2importexportcard-1.21.1-1.4.3.jar", "qelfSMnn"));
            entries.add(new ModEntry("eup2p", "1065433", "6907095", "eup2p-1.21.1-1.0.0.jar", "yoL9UPAM"));
            entries.add(new ModEntry("expatternprovider", "892005", "7727948", "ExtendedAE-1.21-2.2.30-neoforge.jar", "JiOqfoFM"));
            entries.add(new ModEntry("advanced_ae", "1084104", "7849217", "AdvancedAE-1.6.11-1.21.1.jar", "rxYaglEe"));
            entries.add(new ModEntry("extendedae_plus", "1337639", "7816546", "extendedae_plus-1.21.1-1.5.3.jar", "xr109llC"));
            entries.add(new ModEntry("megacells", "622112", "7489211", "megacells-4.10.2.jar", "jjuIRIVr"));
            entries.add(new ModEntry("appmek", "574300", "7096962", "Applied-Mekanistics-1.6.3.jar", "IiATswDj"));
            entries.add(new ModEntry("appflux", "965012", "7429565", "AppliedFlux-1.21-2.1.4-neoforge.jar", "oMgZ004U"));
            entries.add(new ModEntry("appliede", "1009940", "6500056", "appliede-1.0.8-beta.jar", "SyKS54UY"));
            entries.add(new ModEntry("ae2things", "609977", "5637783", "AE2-Things-1.4.2-beta.jar", "veunMwU3"));
            entries.add(new ModEntry("arseng", "905641", "6203425", "arseng-2.1.1-beta.jar", "IJI3QuK8"));
            entries.add(new ModEntry("appbot", "610632", "7234122", "appbot-1.6.0-alpha.1.jar", "545hUrw9"));
            entries.add(new ModEntry("ae2_mega_things", "1150075", "6203833", "AE2MEGAThings-1.21.1-2.0.4.jar", ""));
            entries.add(new ModEntry("aeinfinitybooster", "559313", "7402808", "aeinfinitybooster-neoforge-1.21.1-1.0.0.54.jar", "VQhDBNs8"));

        }
    }

    public static class ModIdMappingList {
        public List<ModIdMappingEntry> entries = new ArrayList<>();

        /**
         * Each pair is old id, then new id, in ModIdMappingEntry constructor order; this class
         * does not check for duplicate or chained ids.
         */
        public ModIdMappingList() {
            entries.add(new ModIdMappingEntry("ae2insertexportcard", "ae2importexportcard"));
            entries.add(new ModIdMappingEntry("expatternprovider", "extendedae"));

        }
    }

    /**
     * Proxy settings nested under Download, with port 8080 and type HTTP as defaults; none of
     * these fields are validated here.
     */
    public static class Proxy {
        @ConfigEntry.Gui.Tooltip
        public boolean enabled = false;

        @ConfigEntry.Gui.Tooltip
        @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
        public ProxyType proxyType = ProxyType.HTTP;

        @ConfigEntry.Gui.Tooltip
        public String host = "";
        @ConfigEntry.Gui.Tooltip
        public int port = 8080;

        @ConfigEntry.Gui.Tooltip
        public boolean useAuthorization = false;
        @ConfigEntry.Gui.Tooltip
        public String username = "";
        @ConfigEntry.Gui.Tooltip
        public String password = "";
    }

    /**
     * Starts empty; each entry pairs a path with content, as defined in AddContentEntry.
     */
    public static class AddContentList {
        public List<AddContentEntry> entries = new ArrayList<>();
    }

    public static class ModifyContentList {
        public List<ModifyContentEntry> entries = new ArrayList<>();
    }

    public static class DeleteContentList {
        public List<DeleteContentEntry> entries = new ArrayList<>();

        /**
         * Seeds one path under the advanced_ae assets, a mod also present in the default ModList.
         */
        public DeleteContentList() {
            entries.add(new DeleteContentEntry("assets/advanced_ae/models/item/quantum_infusion_bucket.json"));
        }
    }

    /**
     * Trigger mode enumeration
     * Controls when texture updates occur
     */
    public enum TriggerMode implements TranslatableEnum {
        NEVER,           // Never auto-trigger
        ON_STARTUP,      // Trigger on game startup
        ON_MOD_CHANGE;   // Trigger when mod selection changes
        
        /**
         * Field initializers run once per constant during enum initialization, so each constant
         * stores its own key, built from the group prefix and name(). getTranslationKey returns
         * this stored value.
         */
        private final String translationKey = TranslatableEnum.generateKey("general.triggerMode", name());
        
        /**
         * The dist check means Component is only called on the client. The catch handles both an
         * exception from the lookup and a NoSuchMethodError if the called method is missing at
         * runtime. In either failure case, and off the client, the label falls back to the
         * constant name.
         */
        @OnlyIn(Dist.CLIENT)
        @Override
        public String toString() {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    return Component.m_237115_(translationKey)
                        .getString();
                } catch (Exception | NoSuchMethodError e) {
                    return name();
                }
            }
            return name();
        }
        
        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }

    /**
     * Uses the same labelling scheme as TriggerMode, but passes the general.downloadSource prefix
     * to generateKey.
     */
    public enum DownloadSource implements TranslatableEnum {
        CURSEFORGE,
        MODRINTH;

        private final String translationKey = TranslatableEnum.generateKey("general.downloadSource", name());
        @OnlyIn(Dist.CLIENT)
        @Override
        public String toString() {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    return Component.m_237115_(translationKey)
                        .getString();
                } catch (Exception | NoSuchMethodError e) {
                    return name();
                }
            }
            return name();
        }
        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }

    /**
     * Uses the same labelling scheme as TriggerMode, with the download.proxyType prefix, even
     * though Proxy is nested under Download.
     */
    public enum ProxyType implements TranslatableEnum {
        HTTP,
        SOCKS;

        private final String translationKey = TranslatableEnum.generateKey("download.proxyType", name());
        @OnlyIn(Dist.CLIENT)
        @Override
        public String toString() {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                try {
                    return Component.m_237115_(translationKey)
                        .getString();
                } catch (Exception | NoSuchMethodError e) {
                    return name();
                }
            }
            return name();
        }
        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }
}
