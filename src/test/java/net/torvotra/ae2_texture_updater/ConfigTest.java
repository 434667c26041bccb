/*
 * Checks three things about the config: a config written before start-up is the one the mod reads,
 * the config screen factory registered with Forge builds a categorized Cloth Config screen, and
 * enum labels resolve to translated text. It also checks that mod and mapping entries count as
 * valid only when their required ids are present. The first two tests get the game and its cache
 * from TestGame helpers. The last test builds entries directly.
 */
package net.torvotra.ae2_texture_updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import me.shedaniel.clothconfig2.gui.AbstractConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.config.entry.DeleteContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModIdMappingEntry;
import net.torvotra.ae2_texture_updater.utils.TranslatableEnum;

/** Jobs 8 and 13, and the config entries' rules. */
class ConfigTest {

    @Test
    void theConfigIsReadFromItsFileAndItsScreenComesFromTheModList() {
        ModConfig written = TestGame.offlineConfig();
        // Fields in three different categories get distinctive values, so the reads from
        // AE2TextureUpdater.CONFIG below show that the written config was loaded.
        written.general.triggerMode = ModConfig.TriggerMode.NEVER;
        written.download.threads = 7;
        written.modify.deleteContentList.entries = List.of(new DeleteContentEntry("assets/ae2/x.json"));
        // The returned loading context holds the extensions the mod registered, including the
        // config screen factory used below.
        FMLJavaModLoadingContext context = TestGame.start(written);

        assertEquals(ModConfig.TriggerMode.NEVER, AE2TextureUpdater.CONFIG.general.triggerMode);
        assertEquals(7, AE2TextureUpdater.CONFIG.download.threads);
        assertEquals("assets/ae2/x.json", AE2TextureUpdater.CONFIG.modify.deleteContentList.entries.get(0).getPath());

        Screen parent = new TitleScreen();
        // The registered screen function is applied to the client instance and a parent screen,
        // the same way the mod list calls it.
        Screen screen = context.getExtension(ConfigScreenHandler.ConfigScreenFactory.class).screenFunction().apply(Minecraft.m_91087_(), parent);
        AbstractConfigScreen configScreen = assertInstanceOf(AbstractConfigScreen.class, screen);
        // The marker category's translation key must be among the screen's categories; a freshly
        // built translatable component with the same key is used as the lookup key.
        assertTrue(configScreen.getCategorizedEntries().containsKey(
                Component.m_237115_("text.autoconfig.ae2_texture_updater.category.__ae2_config_marker")));
    }

    @Test
    void enumLabelsAreTranslated() {
        TestGame.cache(); // the stand-in game has loaded the mods' languages
        // Each enum exposes its label through toString, getDisplayName or getDisplayComponent, and
        // each must return the translated text rather than the key.
        assertEquals("On Every Start", ModConfig.TriggerMode.ON_STARTUP.toString());
        assertEquals("Modrinth", ModConfig.DownloadSource.MODRINTH.getDisplayName());
        assertEquals("SOCKS", ModConfig.ProxyType.SOCKS.getDisplayComponent().getString());
        // generateKey joins the option path and the constant name as
        // text.autoconfig.ae2_texture_updater.option.<path>.enum.<NAME>.
        assertEquals("text.autoconfig.ae2_texture_updater.option.general.triggerMode.enum.NEVER",
                TranslatableEnum.generateKey("general.triggerMode", "NEVER"));
    }

    @Test
    void entriesNeedTheirIds() {
        // The arguments are mod id, project id, file id, file name and Modrinth id; a mod id plus
        // either a file id or a Modrinth id is enough.
        assertTrue(new ModEntry("a", "", "123", "", "").isValid(), "a CurseForge file id is enough");
        assertTrue(new ModEntry("a", "", "", "", "mr").isValid(), "a Modrinth id is enough");
        // A project id and file name without a file id or Modrinth id is rejected, and an empty
        // mod id fails even when every other field is set.
        assertFalse(new ModEntry("a", "1", "", "f.jar", "").isValid());
        assertFalse(new ModEntry("", "1", "123", "f.jar", "mr").isValid());
        assertFalse(new ModEntry().isValid());
        // A mapping needs both its old and its new id to be non-empty.
        assertTrue(new ModIdMappingEntry("old", "new").isValid());
        assertFalse(new ModIdMappingEntry("old", "").isValid());
        assertFalse(new ModIdMappingEntry("", "new").isValid());
    }
}
