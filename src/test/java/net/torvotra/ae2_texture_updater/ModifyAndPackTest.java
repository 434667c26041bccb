/*
 * Runs one start-up where the download finds nothing to update, over an extracted folder prepared
 * by hand, then checks what the modify and pack steps did to it. The config adds, modifies and
 * deletes files by their assets/ paths, including entries that point at existing files, folders,
 * missing files and paths outside assets/. It also maps newmod back to the loaded oldmod. The
 * messages recorded during that start-up are shared by the tests, each of which checks one rule;
 * one test starts the game again to show that a mapping onto a folder that already holds files
 * fails without stopping the game.
 */
package net.torvotra.ae2_texture_updater;

import static net.torvotra.ae2_texture_updater.TestGame.has;
import static net.torvotra.ae2_texture_updater.TestGame.read;
import static net.torvotra.ae2_texture_updater.TestGame.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.config.entry.AddContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.DeleteContentEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModIdMappingEntry;
import net.torvotra.ae2_texture_updater.config.entry.ModifyContentEntry;

/**
 * Jobs 6 and 7: one start-up whose download finds nothing to update, so steps 4 and 5 work on what
 * the extracted folder already holds.
 */
class ModifyAndPackTest {
    private static Path extracted;
    private static List<String> messages;

    @BeforeAll
    static void startOnAPreparedExtractedFolder() throws Exception {
        extracted = TestGame.cache().resolve("extracted");
        // lang, blockstates and ae2guide under ae2 are expected to be removed by cleaning, while
        // eup2p/lang is a plain file and must remain.
        write(extracted.resolve("ae2/lang/en_us.json"), "{}");
        write(extracted.resolve("ae2/blockstates/a.json"), "{}");
        write(extracted.resolve("ae2/ae2guide/index.md"), "guide");
        write(extracted.resolve("eup2p/lang"), "a file, not a folder");
        write(extracted.resolve("ae2/textures/block/a.png"), "png");
        write(extracted.resolve("ae2/textures/block/b.png"), "png");
        write(extracted.resolve("ae2/sounds/s.ogg"), "ogg");
        write(extracted.resolve("ae2/models/item/existing.json"), "old");
        write(extracted.resolve("newmod/models/a.json"), "{\"parent\":\"newmod:item/a\"}");
        // newmod holds a JSON file and an mcmeta file that use newmod ids, plus a png whose
        // content is the text newmod, to show that only JSON and mcmeta files are rewritten.
        write(extracted.resolve("newmod/textures/a.mcmeta"), "newmod:anim");
        write(extracted.resolve("newmod/textures/a.png"), "newmod");
        // other is the target of a mapping whose old mod is not loaded, so it must stay as it is.
        write(extracted.resolve("other/x.json"), "other");
        // An older pack already sits where the new pack is installed.
        write(TestGame.GAME_DIR.resolve("resourcepacks/AE2_Texture_Updater.zip"), "an older pack");

        ModConfig config = TestGame.offlineConfig();
        // Add entries: a new file, an existing file, an existing folder and a path outside
        // assets/.
        config.modify.addContentList.entries = List.of(
                new AddContentEntry("assets/ae2/models/item/new.json", "{\"new\":true}"),
                new AddContentEntry("assets/ae2/textures/block/a.png", "replaced?"),
                new AddContentEntry("assets/ae2/textures", "a folder"),
                new AddContentEntry("ae2/outside.json", "x"));
        // Modify entries: an existing file, a missing file, a folder and a path outside assets/.
        config.modify.modifyContentList.entries = List.of(
                new ModifyContentEntry("assets/ae2/models/item/existing.json", "modified"),
                new ModifyContentEntry("assets/ae2/models/item/missing.json", "x"),
                new ModifyContentEntry("assets/ae2/sounds", "x"),
                new ModifyContentEntry("ae2/models/item/existing.json", "x"));
        // Delete entries: a file, a whole folder, a missing file and a path outside assets/ whose
        // tail matches a file that exists.
        config.modify.deleteContentList.entries = List.of(
                new DeleteContentEntry("assets/ae2/textures/block/b.png"),
                new DeleteContentEntry("assets/ae2/sounds"),
                new DeleteContentEntry("assets/ae2/nothing.json"),
                new DeleteContentEntry("textures/block/a.png"));
        // oldmod is loaded, so newmod's folder is renamed to oldmod; notloaded is not loaded, so
        // other is left alone.
        config.general.modIdMapping.entries = List.of(
                new ModIdMappingEntry("oldmod", "newmod"),
                new ModIdMappingEntry("notloaded", "other"));
        int mark = TestGame.mark();
        TestGame.start(config, "oldmod");
        messages = TestGame.messagesSince(mark);
    }

    @Test
    void theStartUpChangesTheExtractedAssetsAsConfigured() {
        // DOWNLOAD_MODS_FAILED shows that nothing was downloaded, so every change below acted on
        // the prepared folder alone.
        assertTrue(has(messages, "DOWNLOAD_MODS_FAILED"), "nothing to update: " + messages);
        assertTrue(has(messages, "MODIFY_CONTENT_COMPLETE"), messages.toString());
        assertEquals("{\"new\":true}", read(extracted.resolve("ae2/models/item/new.json")));
        assertEquals("modified", read(extracted.resolve("ae2/models/item/existing.json")));
        assertFalse(Files.exists(extracted.resolve("ae2/textures/block/b.png")));
        assertTrue(Files.exists(extracted.resolve("oldmod/models/a.json")));
    }

    @Test
    void cleaningRemovesOnlyTheNamedFolders() {
        assertFalse(Files.exists(extracted.resolve("ae2/lang")));
        assertFalse(Files.exists(extracted.resolve("ae2/blockstates")));
        assertFalse(Files.exists(extracted.resolve("ae2/ae2guide")));
        assertTrue(Files.isRegularFile(extracted.resolve("eup2p/lang")), "a file named lang stays");
        assertTrue(Files.exists(extracted.resolve("ae2/textures/block/a.png")));
    }

    @Test
    void addNeverOverwritesAndWarnsOutsideAssets() {
        // a.png keeps its original content even though an add entry named it.
        assertEquals("png", read(extracted.resolve("ae2/textures/block/a.png")));
        assertTrue(has(messages, "FILE_ALREADY_EXISTS"));
        assertTrue(has(messages, "ADD_ALREADY_EXISTS_FILE_WARN"));
        assertTrue(has(messages, "ADD_NOT_IN_ASSETS_DIR_FILE_WARN"));
    }

    @Test
    void modifyOnlyReplacesAnExistingFile() {
        // Modify does not create missing.json, and it warns about the folder entry and the entry
        // outside assets/.
        assertFalse(Files.exists(extracted.resolve("ae2/models/item/missing.json")));
        assertTrue(has(messages, "FILE_NOT_EXISTS"));
        assertTrue(has(messages, "MODIFY_DIR_WARN"));
        assertTrue(has(messages, "MODIFY_NOT_IN_ASSETS_DIR_FILE_WARN"));
    }

    @Test
    void deleteTakesFilesAndWholeFolders() {
        // The whole sounds folder is deleted, including its file.
        assertFalse(Files.exists(extracted.resolve("ae2/sounds")));
        assertTrue(has(messages, "DELETE_NOT_IN_ASSETS_DIR_FILE_WARN"));
        assertTrue(Files.exists(extracted.resolve("ae2/textures/block/a.png")), "an entry outside assets/ deletes nothing");
    }

    @Test
    void aMappingRenamesTheFolderAndRewritesIdsInJsonAndMcmetaOnlyWhenTheOldModIsLoaded() {
        assertFalse(Files.exists(extracted.resolve("newmod")));
        // Ids in JSON and mcmeta files change from newmod to oldmod: {"parent":"newmod:item/a"}
        // becomes {"parent":"oldmod:item/a"}, while the png keeps its text.
        assertEquals("{\"parent\":\"oldmod:item/a\"}", read(extracted.resolve("oldmod/models/a.json")));
        assertEquals("oldmod:anim", read(extracted.resolve("oldmod/textures/a.mcmeta")));
        assertEquals("newmod", read(extracted.resolve("oldmod/textures/a.png")), "other files are not rewritten");
        // APPLY_MODID lists the source id first, then the target id.
        assertTrue(has(messages, "APPLY_MODID [\"newmod\",\"oldmod\"]"), messages.toString());
        assertTrue(Files.exists(extracted.resolve("other/x.json")), "notloaded is not loaded: no mapping");
        assertTrue(has(messages, "MODID_NOT_FOUND"));
    }

    @Test
    void aMappingOntoAFolderThatHoldsFilesFailsWithoutStoppingTheGame() {
        // loadedold already holds kept.json, so renaming srcnew onto it fails; the error is
        // reported, the pack is not built and kept.json survives.
        write(extracted.resolve("srcnew/models/b.json"), "srcnew:b");
        write(extracted.resolve("loadedold/models/kept.json"), "kept");
        ModConfig config = TestGame.offlineConfig();
        config.general.modIdMapping.entries = List.of(new ModIdMappingEntry("loadedold", "srcnew"));
        int mark = TestGame.mark();
        TestGame.start(config, "loadedold");
        List<String> again = TestGame.messagesSince(mark);
        assertTrue(has(again, "UNKNOWN_ERROR"), again.toString());
        assertTrue(has(again, "ERROR_ON_MODIFY_CONTENT"), "the pack is not built: " + again);
        assertEquals("kept", read(extracted.resolve("loadedold/models/kept.json")));
    }

    @Test
    void thePackIsZippedAndInstalledIntoResourcepacks() throws Exception {
        Map<String, String> entries = new HashMap<>();
        // Reads each zip entry into a map from name to text; folder entries map to empty strings.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(TestGame.GAME_DIR.resolve("resourcepacks/AE2_Texture_Updater.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // pack.mcmeta must declare pack_format 15.
        assertEquals(15, JsonParser.parseString(entries.get("pack.mcmeta")).getAsJsonObject().getAsJsonObject("pack").get("pack_format").getAsInt());
        assertEquals("modified", entries.get("assets/ae2/models/item/existing.json"));
        // The modified and remapped files appear under assets/ with the content they had after the
        // modify step.
        assertEquals("{\"parent\":\"oldmod:item/a\"}", entries.get("assets/oldmod/models/a.json"));
        // The zip also stores a separate entry for the assets/ae2/textures/ folder.
        assertTrue(entries.containsKey("assets/ae2/textures/"));
        assertTrue(has(messages, "PACK_RESOURCEPACK_COMPLETE"));
    }
}
