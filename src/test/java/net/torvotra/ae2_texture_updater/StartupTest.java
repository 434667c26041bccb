/*
 * Constructs the mod repeatedly in one JVM with different trigger modes and loaded mods, then
 * checks the message keys each start records and the JSON files it leaves in the shared cache
 * folder. ON_MOD_CHANGE compares against the snapshot the previous start wrote, so each result
 * depends on the order of starts within a test.
 */
package net.torvotra.ae2_texture_updater;

import static net.torvotra.ae2_texture_updater.TestGame.cache;
import static net.torvotra.ae2_texture_updater.TestGame.has;
import static net.torvotra.ae2_texture_updater.TestGame.mark;
import static net.torvotra.ae2_texture_updater.TestGame.messagesSince;
import static net.torvotra.ae2_texture_updater.TestGame.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.torvotra.ae2_texture_updater.config.ModConfig;

/** Jobs 1 and 2: the start-up update by trigger mode, and the mod scan. */
class StartupTest {

    /**
     * Taking the mark before the start makes the result hold only this start's messages, as key
     * names with any arguments.
     */
    private static List<String> startWith(ModConfig.TriggerMode mode, String... loadedMods) {
        ModConfig config = TestGame.offlineConfig();
        config.general.triggerMode = mode;
        int mark = mark();
        TestGame.start(config, loadedMods);
        return messagesSince(mark);
    }

    @Test
    void eachTriggerModeRunsTheUpdateWhenItShould() throws Exception {
        // Without an old snapshot, the first ON_MOD_CHANGE start counts as a change; the NEVER
        // start must not write one.
        Files.deleteIfExists(cache().resolve("modlist_snapshot.json"));
        List<String> never = startWith(ModConfig.TriggerMode.NEVER, "ae2");
        assertEquals(List.of("READY", "NOT_TRIGGERED"), never);
        assertFalse(Files.exists(cache().resolve("modlist_snapshot.json")), "NEVER scans nothing");

        assertTrue(has(startWith(ModConfig.TriggerMode.ON_MOD_CHANGE, "ae2"), "HAS_BEEN_TRIGGERED"), "first start: the list changed");
        assertTrue(has(startWith(ModConfig.TriggerMode.ON_MOD_CHANGE, "ae2"), "NOT_TRIGGERED"), "same mods: no update");
        List<String> onStartup = startWith(ModConfig.TriggerMode.ON_STARTUP, "ae2");
        assertTrue(has(onStartup, "HAS_BEEN_TRIGGERED"), "ON_STARTUP runs even with the same mods");
        assertTrue(has(onStartup, "START_DOWNLOAD_MODS"));
    }

    @Test
    void theScanSnapshotsLoadedModsAndListsThoseBothLoadedAndConfigured() {
        startWith(ModConfig.TriggerMode.ON_MOD_CHANGE, "eup2p", "jei", "megacells");
        // The snapshot lists every loaded mod in order, including minecraft, forge and this mod;
        // the update list keeps eup2p and megacells but drops jei.
        assertEquals("[\"minecraft\",\"forge\",\"ae2_texture_updater\",\"eup2p\",\"jei\",\"megacells\"]",
                read(cache().resolve("modlist_snapshot.json")));
        assertEquals("[\"eup2p\",\"megacells\"]", read(cache().resolve("to_update_mods.json")));

        List<String> changed = startWith(ModConfig.TriggerMode.ON_MOD_CHANGE, "ae2", "jei");
        assertTrue(has(changed, "HAS_BEEN_TRIGGERED"));
        assertEquals("[\"ae2\"]", read(cache().resolve("to_update_mods.json")), "rewritten with the new list");
    }
}
