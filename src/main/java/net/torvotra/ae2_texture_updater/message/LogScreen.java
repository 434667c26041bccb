/*
 * Shows the stored user messages as a scrollable, filterable log, with buttons to copy, export,
 * clear the archive and open a feedback page. Setup loads the messages once into allMessages and
 * builds the LogList, the type filter buttons and the bottom buttons. Each filter click changes
 * hiddenLevels, rebuilds the filter buttons so their counts and colors match, and asks LogList to
 * refill itself from allMessages. Entry turns one stored JSON message into a colored line and
 * copies its plain text on click, reporting back through the owning screen's toast helper. Copy
 * and export share buildLogsString, which formats every message and ignores the filter.
 */
package net.torvotra.ae2_texture_updater.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.NotNull;

public class LogScreen extends Screen {

    /**
     * Kept so that m_7379_ and the back button can switch back to the screen that opened this one.
     */
    public final Screen lastScreen;
    private LogList list;
    /**
     * Filled each time setup runs; the filter counts, the list refill and both copy and export
     * read this array without reloading it.
     */
    private JsonArray allMessages; // 存储所有原始消息
    /**
     * Holds lowercase type names compared exactly with each message's "type" field; an empty set
     * means nothing is hidden.
     */
    private Set<String> hiddenLevels = Sets.newHashSet(); // 存储要隐藏的消息类型(默认为全不隐藏)
    /**
     * Handles to the filter buttons from the previous build, so the next build can hand them to
     * m_169411_ before making new ones.
     */
    private List<Button> filterButtons = Lists.newArrayList(); // 过滤按钮列表

    public LogScreen(Screen lastScreen) {
        super(Component.m_237115_("screen.ae2_texture_updater.log_screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // 加载所有消息
        allMessages = UserMessageManager.loadMessages();

        // 初始化消息列表
        this.list = new LogList(this, this.f_96541_, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 16);
        // The list spans y = 32 to height - 32 with 16-pixel rows, leaving the top strip for the
        // title and filters and the bottom strip for the action buttons. It is passed to m_7787_
        // rather than m_142416_, and the render method draws it itself.
        this.m_7787_(this.list);

        // 添加过滤按钮
        buildFilterButtons();

        // The list constructor already filled rows from its own load; this replaces them with
        // allMessages filtered by hiddenLevels, which is not reset here and so keeps its state if
        // setup runs again.
        list.refreshList(allMessages, hiddenLevels);

        // (← back)按钮
        this.m_142416_(Button
                .m_253074_(Component.m_237113_("<"), (pButton) -> this.m_7379_())
                .m_252987_(5, 5, 25, 20)
                .m_253136_());

        // 底部其他按钮
        buildBottomButtons();
    }


    // 添加底部按钮
    private void buildBottomButtons() {
        int btnWidth = 100;
        int btnHeight = 20;
        int spacing = 5;
        // Four 100-pixel buttons with three 5-pixel gaps give 415 pixels; on a 427-wide screen
        // startX is 6, so the buttons start at 6, 111, 216 and 321.
        int totalWidth = btnWidth * 4 + spacing * 3;
        int startX = (this.f_96543_ - totalWidth) / 2;
        int y = this.f_96544_ - 25;

        this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.ae2_texture_updater.log_screen.button.copy_all"), (pButton) -> copyAllLogs())
                .m_252987_(startX, y, btnWidth, btnHeight)
                .m_253136_());

        this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.ae2_texture_updater.log_screen.button.export"), (pButton) -> exportLogs())
                .m_252987_(startX + btnWidth + spacing, y, btnWidth, btnHeight)
                .m_253136_());

        this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.ae2_texture_updater.log_screen.button.clear_archive"), (pButton) -> clearArchive())
                .m_252987_(startX + (btnWidth + spacing) * 2, y, btnWidth, btnHeight)
                .m_253136_());

        this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.ae2_texture_updater.log_screen.button.send_feedback"), (pButton) -> sendFeedback())
                .m_252987_(startX + (btnWidth + spacing) * 3, y, btnWidth, btnHeight)
                .m_253136_());
    }

    private void copyAllLogs() {
        // Copies the unfiltered text, so types hidden in the list are still included.
        this.f_96541_.f_91068_.m_90911_(buildLogsString().toString());
        showToast("screen.ae2_texture_updater.log_screen.message.copy_success");
    }

    private void exportLogs() {
        StringBuilder allLogs = new StringBuilder();

        // 添加头信息
        allLogs.append("=== AE2 Texture Updater Logs ===\n");
        // The header is fixed text plus the current time twice, once as a UTC instant and once
        // with the local zone.
        allLogs.append("Generated (UTC): ").append(java.time.Instant.now()).append("\n");
        allLogs.append("Generated (Local): ").append(java.time.ZonedDateTime.now()).append("\n");
        allLogs.append("================================\n\n");

        // 添加所有消息
        allLogs.append(buildLogsString());

        // 写入文件
        Path exportPath = FMLPaths.GAMEDIR.get().resolve("export_logs");
        try {
            if (!Files.exists(exportPath)) {
                Files.createDirectories(exportPath);
            }
            // If a plain file already holds the export_logs name, it is deleted and the directory
            // is created in its place; otherwise the write below would fail and only the failure
            // toast would appear.
            if (!Files.isDirectory(exportPath)) {
                Files.delete(exportPath);
                Files.createDirectories(exportPath);
            }
            // Instant.toString gives an ISO-8601 form containing colons, which Windows does not
            // allow in file names, so each colon becomes a hyphen, e.g. 12:30:05 turns into
            // 12-30-05.
            String fileName = "ae2_texture_updater_logs_" + java.time.Instant.now().toString().replace(":", "-") + ".log";
            Files.writeString(exportPath.resolve(fileName), allLogs.toString());
            showToast("screen.ae2_texture_updater.log_screen.message.export_success");
            // The file is opened only after a successful write; any IOException above skips the
            // success toast and this call and shows the failure toast instead.
            Util.m_137581_().m_137648_(exportPath.resolve(fileName).toUri());
        } catch (IOException e) {
            showToast("screen.ae2_texture_updater.log_screen.message.export_fail");
        }
    }

    private void clearArchive() {
        // The confirmation screen replaces this one, and its callback always switches back to this
        // same instance; on cancel nothing is cleaned and no toast is shown.
        this.f_96541_.m_91152_(new ConfirmScreen(
                (confirmed) -> {
                    if (confirmed) {
                        UserMessageManager.cleanAllOldLogs();
                        // 清理完成后显示提示
                        showToast("screen.ae2_texture_updater.confirm_clear_archive.message.success");
                    }
                    // 返回当前界面
                    this.f_96541_.m_91152_(this);
                },
                Component.m_237115_("screen.ae2_texture_updater.confirm_clear_archive.title"),
                Component.m_237115_("screen.ae2_texture_updater.confirm_clear_archive.message")));
    }

    private void sendFeedback() {
        try {
            // The URI is a fixed literal, so the URISyntaxException branch is left empty.
            Util.m_137581_().m_137648_(new URI("https://github.com/example-dev/ae2_texture_updater/issues"));
        } catch (java.net.URISyntaxException e) {
            // Should never happen
        }
    }


    @NotNull
    private StringBuilder buildLogsString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < allMessages.size(); i++) {
            JsonObject jo = allMessages.get(i).getAsJsonObject();
            String timestamp = jo.get("timestamp").getAsString();
            String type = jo.get("type").getAsString();
            String key = jo.get("key").getAsString();
            JsonArray argsArray = jo.getAsJsonArray("args");
            Object[] args;
            // A missing or empty "args" array yields no format arguments; numbers and booleans
            // keep their type, and every other element is read as a string.
            if (argsArray != null && !argsArray.isEmpty()) {
                args = new Object[argsArray.size()];
                for (int j = 0; j < argsArray.size(); j++) {
                    JsonElement element = argsArray.get(j);
                    if (element.isJsonPrimitive()) {
                        JsonPrimitive primitive = element.getAsJsonPrimitive();
                        if (primitive.isNumber()) {
                            args[j] = primitive.getAsNumber();
                        } else if (primitive.isBoolean()) {
                            args[j] = primitive.getAsBoolean();
                        } else {
                            args[j] = primitive.getAsString();
                        }
                    } else {
                        args[j] = element.getAsString();
                    }
                }
            } else {
                args = new Object[0];
            }
            // 构建日志行
            sb.append("[").append(timestamp).append("] [").append(type.toUpperCase(Locale.ROOT)).append("] ").append(Component.m_237110_(key, args).getString()).append("\n");
        }
        return sb;
    }

    // 构建消息类型过滤按钮
    private void buildFilterButtons() {
        // 清空现有过滤按钮
        filterButtons.forEach(this::m_169411_);
        filterButtons.clear();

        // 定义消息类型和对应的按钮文本
        String[] levels = {"all", "error", "warning", "info", "success"};
        // The order here must match levels and the slots returned by countMessages, since all
        // three arrays are read with the same index.
        String[] displayNames = {Component.m_237115_("screen.ae2_texture_updater.log_screen.button.all").getString(), Component.m_237115_("screen.ae2_texture_updater.log_screen.button.error").getString(), Component.m_237115_("screen.ae2_texture_updater.log_screen.button.warning").getString(), Component.m_237115_("screen.ae2_texture_updater.log_screen.button.info").getString(), Component.m_237115_("screen.ae2_texture_updater.log_screen.button.success").getString()};

        // 计算各类型消息数量
        int[] counts = countMessages();

        // 按钮布局参数
        int btnWidth = 50;
        int btnHeight = 20;
        // Five 50-pixel buttons with 5-pixel gaps: 5 * 55 - 5 = 270, so startX is width - 280; on
        // a 427-wide screen the buttons start at 147, 202, 257, 312 and 367.
        int totalWidth = levels.length * (btnWidth + 5) - 5; // 5是按钮间距
        int startX = this.f_96543_ - totalWidth - 10; // 右侧留10像素边距
        int y = 10; // 顶部留10像素边距

        // 创建过滤按钮
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            String displayName = displayNames[i];
            int count = counts[i];
            // "all" is never added to hiddenLevels, so its button is always drawn white.
            boolean isHidden = hiddenLevels.contains(level);

            // 按钮文本显示为: "显示消息名字(26)"
            String btnText = displayName + "(" + count + ")";

            // Each lambda captures its own level string, so every button toggles only its own
            // type.
            // 设置按钮状态(显示/隐藏): a hidden type's label is gray, and its button stays active so
            // that a second click shows the type again.
            Button button = this.m_142416_(Button
                    .m_253074_(Component.m_237113_(btnText).m_130940_(isHidden ? ChatFormatting.GRAY : ChatFormatting.WHITE), (btn) -> toggleLevel(level))
                    .m_252987_(startX + i * (btnWidth + 5), y, btnWidth, btnHeight)
                    .m_253136_());

            filterButtons.add(button);
        }
    }

    /**
     * Clicking "all" empties the set; any other level flips its membership. Both paths rebuild the
     * buttons, because label color reflects membership, and then refill the list. Example:
     * clicking error and then warning hides both; clicking error again shows errors while warnings
     * stay hidden.
     */
    private void toggleLevel(@NotNull String level) {
        if (level.equals("all")) {
            // 清空隐藏，显示所有
            hiddenLevels.clear();
            buildFilterButtons();
            // 刷新列表
            list.refreshList(allMessages, hiddenLevels);
            return;
        }
        // 切换消息类型的隐藏状态
        if (hiddenLevels.contains(level)) {
            hiddenLevels.remove(level);
        } else {
            hiddenLevels.add(level);
        }

        // 重新构建过滤按钮以更新状态
        buildFilterButtons();

        // 刷新消息列表显示
        list.refreshList(allMessages, hiddenLevels);
    }

    private void showToast(String key) {
        // The toast is posted through execute rather than built directly; the second line of the
        // toast is m_237119_().
        f_96541_.execute(() -> {
            ToastComponent toastComponent = f_96541_.m_91300_();
            SystemToast.m_94855_(
                    toastComponent,
                    SystemToast.SystemToastIds.TUTORIAL_HINT,
                    Component.m_237115_(key),
                    Component.m_237119_()
            );
        });
    }

    /**
     * Slot 0 counts every message; slots 1 to 4 count exact, case-sensitive matches on "type", so
     * a message of any other type adds only to "all". Example: types error, error, debug give 3,
     * 2, 0, 0, 0.
     */
    private int @NotNull [] countMessages() {
        String[] levels = {"all", "error", "warning", "info", "success"};
        int[] counts = new int[levels.length];

        for (int i = 0; i < allMessages.size(); i++) {
            JsonObject obj = allMessages.get(i).getAsJsonObject();
            String type = obj.get("type").getAsString();

            // all 消息
            counts[0]++;

            // 根据消息类型计数
            for (int j = 1; j < levels.length; j++) {
                if (levels[j].equals(type)) {
                    counts[j]++;
                    break;
                }
            }
        }

        return counts;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        // renderBackground
        this.m_280273_(pGuiGraphics);
        // If render runs before setup has created the list, setup is run here first.
        if (list == null) {
            this.m_7856_();
        }
        if (list != null) {
            list.m_88315_(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
        }
        // The title is drawn at (35, 12), just right of the 25-pixel back button placed at x 5.
        pGuiGraphics.m_280430_(this.f_96547_, Component.m_237115_("screen.ae2_texture_updater.log_screen.title"), 35, 12, 0xFFFFFF);

        // super comes last, so the buttons are drawn over the list.
        super.m_88315_(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
    }

    public void m_7379_() {
        this.f_96541_.m_91152_(this.lastScreen);
    }

    /**
     * One row of the log; the styled text is built once in the constructor and is only drawn and
     * copied after that.
     */
    @OnlyIn(Dist.CLIENT)
    public static class Entry extends ObjectSelectionList.Entry<Entry> {

        private final LogList logList;
        private final Minecraft minecraft;
        private final Component logLine;

        public Entry(Minecraft minecraft, JsonObject line, LogList logList) {
            this.minecraft = minecraft;
            this.logList = logList;
            // Uses the same argument conversion as buildLogsString, so the list text and the
            // copied or exported text agree.
            JsonArray argsArray = line.getAsJsonArray("args");
            Object[] args;
            if (argsArray != null && !argsArray.isEmpty()) {
                args = new Object[argsArray.size()];
                for (int i = 0; i < argsArray.size(); i++) {
                    JsonElement element = argsArray.get(i);
                    if (element.isJsonPrimitive()) {
                        JsonPrimitive primitive = element.getAsJsonPrimitive();
                        if (primitive.isNumber()) {
                            args[i] = primitive.getAsNumber();
                        } else if (primitive.isBoolean()) {
                            args[i] = primitive.getAsBoolean();
                        } else {
                            args[i] = primitive.getAsString();
                        }
                    } else {
                        args[i] = element.getAsString();
                    }
                }
            } else {
                args = new Object[0];
            }

            // The line is the timestamp in aqua, a space, the uppercased type colored by its raw
            // value, a space, then the formatted key text in white. The switch reads the stored
            // string, so a type such as "ERROR" stored in uppercase falls to gray.
            this.logLine = Component.m_237113_("[" + line.get("timestamp").getAsString() + "]")
                    .m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237113_("[" + line.get("type").getAsString().toUpperCase(Locale.ROOT) + "]")
                            // 头的颜色根据消息类型变化，灰色代表识别不了
                            .m_130938_(style -> {
                                return switch (line.get("type").getAsString()) {
                                    case "error" -> style.m_131140_(ChatFormatting.RED);
                                    case "warning" -> style.m_131140_(ChatFormatting.GOLD);
                                    case "info" -> style.m_131140_(ChatFormatting.BLUE);
                                    case "success" -> style.m_131140_(ChatFormatting.GREEN);
                                    default -> style.m_131140_(ChatFormatting.GRAY);
                                };
                            }))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237110_(line.get("key").getAsString(), args).m_130940_(ChatFormatting.WHITE));

        }

        @Override
        public @NotNull Component m_142172_() {
            return Component.m_237119_();
        }

        public void m_6311_(@NotNull GuiGraphics pGuiGraphics, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pHovering, float pPartialTick) {
            pGuiGraphics.m_280430_(this.minecraft.f_91062_, this.logLine, pLeft, pTop, 0xFFFFFF);
            if (pHovering) {
                // Hovering hands a gray click-to-copy hint to the owning screen through m_257404_,
                // which is reached by way of logList.
                logList.thisScreen.m_257404_(Component.m_237115_("screen.ae2_texture_updater.log_screen.message.click_to_copy").m_130940_(ChatFormatting.GRAY));
            }
        }

        public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
            // Copies the flattened text of the whole line, timestamp and type brackets included,
            // without colors; returning true marks the click as handled.
            String content = this.logLine.getString();
            this.minecraft.f_91068_.m_90911_(content);
            logList.thisScreen.showToast("screen.ae2_texture_updater.log_screen.message.copy_success");
            return true;
        }
    }

    public static class LogList extends ObjectSelectionList<LogScreen.Entry> {

        public final LogScreen thisScreen;
        public final JsonArray lines;

        public LogList(LogScreen screen, Minecraft pMinecraft, int pWidth, int pHeight, int pY0, int pY1, int pItemHeight) {
            super(pMinecraft, pWidth, pHeight, pY0, pY1, pItemHeight);
            this.thisScreen = screen;
            // Loaded separately from the screen's allMessages; these initial rows are replaced
            // when the screen calls refreshList.
            this.lines = UserMessageManager.loadMessages();

            this.m_93488_(false);
            for (int i = 0; i < lines.size(); i++) {
                m_7085_(new LogScreen.Entry(pMinecraft, lines.get(i).getAsJsonObject(), this));
            }
        }

        public int m_5747_() {
            return 10;
        }

        @Override
        public int m_5759_() {
            // Both widths derive from f_93388_: at 427 this returns 407 and m_5756_ returns 421.
            return f_93388_ - 20;
        }

        protected int m_5756_() {
            return this.f_93388_ - 6;
        }

        // 添加刷新列表的方法，根据隐藏的消息类型过滤显示
        public void refreshList(JsonArray messages, Set<String> hiddenLevels) {
            // 清空现有条目
            m_93516_();

            // 根据隐藏级别过滤消息
            boolean showAll = hiddenLevels.isEmpty();

            for (int i = 0; i < messages.size(); i++) {
                JsonObject obj = messages.get(i).getAsJsonObject();
                String type = obj.get("type").getAsString();

                // 检查当前消息类型是否应该显示
                boolean shouldShow = showAll || !hiddenLevels.contains(type);

                if (shouldShow) {
                    // Each row gets this list so it can reach thisScreen for toasts and hover
                    // hints.
                    m_7085_(new LogScreen.Entry(f_93386_, obj, this));
                }
            }
        }
    }

}
