/*
 * Drives the mod's screens through the client singleton: @BeforeAll starts the mod in NEVER mode
 * and records one warning, one error and one success message, giving the log screen a row of each
 * type. Tests open screens with m_91152_, which runs the screen's init and posts ScreenEvent.Init
 * to the button handlers TestGame registers on the event bus. The helpers read the current screen
 * from f_91080_ on each call, so after a press that switches screens they see the new one. Tests
 * share the client and the message log, so row counts are measured, not fixed.
 */
package net.torvotra.ae2_texture_updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;
import me.shedaniel.clothconfig2.gui.AbstractConfigScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.torvotra.ae2_texture_updater.config.ModConfig;
import net.torvotra.ae2_texture_updater.gui.ConfigButton;
import net.torvotra.ae2_texture_updater.message.LogScreen;
import net.torvotra.ae2_texture_updater.message.MessageKey;
import net.torvotra.ae2_texture_updater.message.UserMessageManager;

/** Jobs 9, 10 and 11: the screens as the stand-in game opens them. */
class ScreensTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    @BeforeAll
    static void startTheModAndRecordMessages() {
        ModConfig config = TestGame.offlineConfig();
        // NEVER keeps this start from running an update; StartupTest expects such a start to
        // record only READY and NOT_TRIGGERED.
        config.general.triggerMode = ModConfig.TriggerMode.NEVER;
        TestGame.start(config);
        // One message of each type: the Error(1), Warning(1) and Success(1) labels and the "boom"
        // error row checked below rest on these three.
        UserMessageManager.warning(MessageKey.FILE_NOT_EXISTS);
        UserMessageManager.error(MessageKey.UNKNOWN_ERROR, "boom");
        UserMessageManager.success(MessageKey.SUCCESS_CONNECT_TO_CURSEFORGE);
    }

    /**
     * Matches by isInstance, so subclasses count too, and keeps the screen's child order, which
     * the first-widget lookup in the title test relies on.
     */
    private static <T> List<T> widgets(Screen screen, Class<T> type) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Exact match on the label's plain text; orElseThrow makes a missing button fail the test with
     * NoSuchElementException.
     */
    private static Button button(String label) {
        return widgets(MC.f_91080_, Button.class).stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private static LogScreen.LogList list() {
        return widgets(MC.f_91080_, LogScreen.LogList.class).get(0);
    }

    /**
     * Renders each entry index into a fresh GuiGraphics and keeps the first Component drawn, so a
     * row is whatever its entry draws first; list() is looked up again for every index.
     */
    private static List<Component> rows() {
        List<Component> rows = new ArrayList<>();
        for (int i = 0; i < list().children().size(); i++) {
            GuiGraphics graphics = new GuiGraphics();
            list().renderEntry(graphics, i, -1, -1, 0);
            rows.add(graphics.drawn.get(0));
        }
        return rows;
    }

    /**
     * The TitleScreen is opened first and passed as the parent, so lastScreen is the screen the
     * "<" test expects to get back; both screens get their Init events through m_91152_.
     */
    private static LogScreen openLogScreen() {
        Screen parent = new TitleScreen();
        MC.m_91152_(parent);
        LogScreen screen = new LogScreen(parent);
        MC.m_91152_(screen);
        return screen;
    }

    /**
     * Opening the title screen adds exactly one ConfigButton, 48 left of and 84 below the first
     * child: a first child at x=100, y=50 puts it at x=52, y=134. Pressing it opens the mod's
     * config screen, titled text.autoconfig.ae2_texture_updater.title.
     */
    @Test
    void theTitleScreenButtonOpensTheConfigScreen() {
        TitleScreen title = new TitleScreen();
        MC.m_91152_(title);
        List<ConfigButton> added = widgets(title, ConfigButton.class);
        assertEquals(1, added.size());
        AbstractWidget first = widgets(title, AbstractWidget.class).get(0);
        assertEquals(first.m_252754_() - 48, added.get(0).m_252754_());
        assertEquals(first.m_252907_() + 84, added.get(0).m_252907_());
        added.get(0).press();
        assertInstanceOf(AbstractConfigScreen.class, MC.f_91080_);
        assertEquals(Component.m_237115_("text.autoconfig.ae2_texture_updater.title"), MC.f_91080_.getTitle());
    }

    /**
     * A config under another name with a non-default category, so the check below sees a Cloth
     * Config screen that is not the mod's.
     */
    @Config(name = "other")
    public static class OtherConfig implements ConfigData {
        @ConfigEntry.Category("other")
        public int value = 1;
    }

    @Test
    void theButtonsAreAddedOnlyToTheirScreens() {
        MC.m_91152_(new ConfirmScreen(b -> { }, Component.m_237119_(), Component.m_237119_()));
        assertTrue(widgets(MC.f_91080_, ConfigButton.class).isEmpty(), "the config button is for the title screen only");
        // Registration must come first, as getConfigHolder throws for an unregistered class; it
        // also writes other.json with the defaults into the game's config folder when that file is
        // missing.
        AutoConfig.register(OtherConfig.class, GsonConfigSerializer::new);
        MC.m_91152_(AutoConfig.getConfigScreen(OtherConfig.class, null).get());
        assertTrue(widgets(MC.f_91080_, Button.class).stream().noneMatch(b -> b.getMessage().getString().equals("Log")),
                "another mod's config screen has no Log button");
    }

    @Test
    void theLogButtonOpensTheLogScreen() {
        // Needs ModConfig registered before the supplier runs, or getConfigHolder throws.
        Screen configScreen = AutoConfig.getConfigScreen(ModConfig.class, null).get();
        MC.m_91152_(configScreen);
        button("Log").press();
        LogScreen logScreen = assertInstanceOf(LogScreen.class, MC.f_91080_);
        assertSame(configScreen, logScreen.lastScreen);
    }

    @Test
    void theLogScreenListsEveryMessageWithItsTimeColouredTypeAndText() {
        openLogScreen();
        List<Component> rows = rows();
        assertEquals(UserMessageManager.loadMessages().size(), rows.size());
        Component error = rows.stream().filter(r -> r.getString().contains("[ERROR]")).findFirst().orElseThrow();
        // Expected shape: bracketed date and time to milliseconds, then [ERROR], then the
        // translated text with its argument boom.
        assertTrue(error.getString().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] \\[ERROR] An error occurred: boom"), error.getString());
        // Sibling 1 of a row carries the type's colour: RED for errors, GOLD for warnings.
        assertEquals(ChatFormatting.RED.getColor(), error.getSiblings().get(1).getStyle().getColor());
        assertEquals(ChatFormatting.GOLD.getColor(), rows.stream().filter(r -> r.getString().contains("[WARNING]")).findFirst().orElseThrow()
                .getSiblings().get(1).getStyle().getColor());
        assertNotNull(button("All(" + rows.size() + ")"));
        assertNotNull(button("Error(1)"));
        assertNotNull(button("Warning(1)"));
        assertNotNull(button("Success(1)"));
    }

    /**
     * Each type button toggles its type: hiding greys the label but keeps its count, so
     * button("Error(1)") still finds it. With one error and one warning, hiding both leaves all -
     * 2 rows, e.g. 5 of 7; All shows every type again and whitens the labels.
     */
    @Test
    void filtersHideAndShowTypesAndAllShowsEveryType() {
        openLogScreen();
        int all = rows().size();
        button("Error(1)").press();
        assertEquals(ChatFormatting.GRAY.getColor(), button("Error(1)").getMessage().getStyle().getColor());
        assertTrue(rows().stream().noneMatch(r -> r.getString().contains("[ERROR]")));
        button("Error(1)").press();
        assertEquals(all, rows().size(), "a second click shows the type again");
        button("Error(1)").press();
        button("Warning(1)").press();
        assertEquals(all - 2, rows().size());
        button("All(" + all + ")").press();
        assertEquals(all, rows().size());
        assertEquals(ChatFormatting.WHITE.getColor(), button("Error(1)").getMessage().getStyle().getColor());
    }

    @Test
    void copyAllAndAClickedLineGoToTheClipboard() {
        openLogScreen();
        button("Copy All").press();
        String[] lines = MC.f_91068_.getClipboard().split("\n");
        assertEquals(rows().size(), lines.length);
        assertTrue(lines[lines.length - 1].endsWith("[SUCCESS] Connected to the CurseForge API"), lines[lines.length - 1]);
        // m_6375_ at (0, 0) with button 0 on the second entry; its row text then replaces the
        // clipboard.
        list().children().get(1).m_6375_(0, 0, 0);
        assertEquals(rows().get(1).getString(), MC.f_91068_.getClipboard());
        List<?> toasts = MC.m_91300_().getToasts();
        assertEquals("Copied to the clipboard", MC.m_91300_().getToasts().get(toasts.size() - 1).getTitle().getString());
    }

    /**
     * Export writes a file under export_logs in the game folder, starting with the logs header and
     * holding the error row, then opens its URI, which the client keeps in Util.OS.lastOpened.
     */
    @Test
    void exportWritesTheLogFileAndOpensIt() throws Exception {
        openLogScreen();
        button("Export").press();
        URI opened = Util.OS.lastOpened;
        Path file = Path.of(opened);
        assertEquals(TestGame.GAME_DIR.resolve("export_logs"), file.getParent());
        String text = Files.readString(file);
        assertTrue(text.startsWith("=== AE2 Texture Updater Logs ==="));
        assertTrue(text.contains("[ERROR] An error occurred: boom"));
    }

    /**
     * Clear Archives asks first: No returns to the same LogScreen and keeps the .json.gz file, Yes
     * deletes it and also returns there.
     */
    @Test
    void clearArchivesDeletesThemOnlyAfterConfirmation() throws Exception {
        Path archive = TestGame.write(TestGame.cache().resolve("logs/user_message_old.json.gz"), "x");
        LogScreen logScreen = openLogScreen();
        button("Clear Archives").press();
        assertInstanceOf(ConfirmScreen.class, MC.f_91080_);
        button("No").press();
        assertSame(logScreen, MC.f_91080_);
        assertTrue(Files.exists(archive));
        button("Clear Archives").press();
        button("Yes").press();
        assertFalse(Files.exists(archive));
        assertSame(logScreen, MC.f_91080_);
    }

    /**
     * Send Feedback opens the issues page URI; "<" goes back to the LogScreen's parent, the
     * TitleScreen from openLogScreen.
     */
    @Test
    void feedbackOpensTheIssuesPageAndBackReturns() {
        LogScreen logScreen = openLogScreen();
        button("Send Feedback").press();
        assertEquals("https://github.com/example-dev/ae2_texture_updater/issues", Util.OS.lastOpened.toString());
        button("<").press();
        assertSame(logScreen.lastScreen, MC.f_91080_);
    }
}
