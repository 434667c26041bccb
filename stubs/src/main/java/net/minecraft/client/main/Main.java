// Stand-in for the game: loads the mods in <game folder>/mods as Forge does, then lets a person use
// the screens from standard input. Not Minecraft: it draws nothing and prints what a screen shows.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public class Main {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    public static void main(String[] args) throws Exception {
        List<String> argList = Arrays.asList(args);
        int dirIndex = argList.indexOf("--gameDir");
        // Only --gameDir is read from the arguments, where Minecraft's Main parses its full set of
        // launch options.
        Path gameDir = Path.of(dirIndex >= 0 ? args[dirIndex + 1] : ".").toAbsolutePath().normalize();
        FMLPaths.setGameDir(gameDir);
        System.out.println("[game] game folder " + gameDir);

        List<Path> jars = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                // Jars load in file-name order, with no sorting by the dependencies in mods.toml
                // as Forge does.
                files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        URLClassLoader loader = new URLClassLoader(urls, Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        List<String> modIds = new ArrayList<>(List.of("minecraft", "forge"));
        List<Class<?>> modClasses = new ArrayList<>();
        for (Path jar : jars) {
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                JarEntry toml = jarFile.getJarEntry("META-INF/mods.toml");
                if (toml == null) {
                    System.out.println("[game] " + jar.getFileName() + " has no META-INF/mods.toml, skipped");
                    continue;
                }
                // The mods' own ids stand before the first [[dependencies...]] table.
                String text = new String(jarFile.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8).split("\\[\\[dependencies", 2)[0];
                // Ids are picked out by regular expression, where Forge parses mods.toml as TOML.
                Matcher m = MOD_ID.matcher(text);
                while (m.find()) {
                    modIds.add(m.group(1));
                }
                scanClasses(jarFile, loader, modClasses);
            }
        }
        ModList.get().setMods(modIds);
        System.out.println("[game] loaded mods: " + modIds);
        Language.load(loader);

        // Mods are only constructed; no setup events such as FMLCommonSetupEvent or
        // FMLClientSetupEvent are posted afterward, unlike Forge.
        for (Class<?> modClass : modClasses) {
            String modId = modClass.getAnnotation(Mod.class).value();
            System.out.println("[game] constructing mod " + modId);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            try {
                modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                modClass.getConstructor().newInstance();
            }
        }

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new TitleScreen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A loop over lines of standard input replaces Minecraft's game loop.
        while (minecraft.isRunning()) {
            Screen screen = minecraft.f_91080_;
            if (screen == null) {
                minecraft.m_91152_(new TitleScreen());
                continue;
            }
            List<Button> buttons = new ArrayList<>();
            List<AbstractSelectionList.Entry<?>> entries = new ArrayList<>();
            printScreen(screen, buttons, entries);
            System.out.println("Type a number to press a button, eN to click entry N, 'back' or 'quit':");
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                break;
            }
            line = line.trim();
            try {
                if (line.equals("back")) {
                    screen.m_7379_();
                } else if (line.startsWith("e")) {
                    entries.get(Integer.parseInt(line.substring(1)) - 1).m_6375_(0, 0, 0);
                } else {
                    buttons.get(Integer.parseInt(line) - 1).press();
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.out.println("[game] no such button or entry: " + line);
            }
        }
        System.out.println("[game] stopping");
        System.exit(0);
    }

    /** Finds the classes with Forge's annotations, reading their bytes before loading any. */
    private static void scanClasses(JarFile jarFile, ClassLoader loader, List<Class<?>> modClasses) throws IOException {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (!entry.getName().endsWith(".class") || entry.getName().contains("module-info")) {
                continue;
            }
            String bytes;
            try (InputStream is = jarFile.getInputStream(entry)) {
                bytes = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // A byte search for the annotation's type name replaces Forge's annotation scan, and
            // the class is then loaded without running its static initializer.
            if (!bytes.contains("Lnet/minecraftforge/fml/common/Mod")) {
                continue;
            }
            Class<?> cls;
            try {
                cls = Class.forName(entry.getName().replace('/', '.').replace(".class", ""), false, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            Mod.EventBusSubscriber subscriber = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                // Subscribers always go on MinecraftForge.EVENT_BUS; the bus and modid set on the
                // annotation are ignored, where Forge registers on the bus it names.
                MinecraftForge.EVENT_BUS.register(cls);
            }
            if (cls.isAnnotationPresent(Mod.class)) {
                modClasses.add(cls);
            }
        }
    }

    private static void printScreen(Screen screen, List<Button> buttons, List<AbstractSelectionList.Entry<?>> entries) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, -1, -1, 0);
        List<Component> drawn = new ArrayList<>(graphics.drawn);
        List<String> entryLabels = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractSelectionList<?> list) {
                for (int i = 0; i < list.children().size(); i++) {
                    GuiGraphics rowGraphics = new GuiGraphics();
                    list.renderEntry(rowGraphics, i, -1, -1, 0);
                    drawn.removeAll(rowGraphics.drawn);
                    entries.add(list.children().get(i));
                    entryLabels.add(String.join(" ", rowGraphics.drawn.stream().map(Component::getString).toList()));
                }
            }
        }
        System.out.println();
        System.out.println("===== " + screen.getTitle().getString() + " =====");
        drawn.forEach(c -> System.out.println("  " + c.getString()));
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button) {
                buttons.add(button);
                Object font = button.getMessage().getStyle().getFont();
                System.out.println("  [" + buttons.size() + "] " + button.getMessage().getString() + (font == null ? "" : " {font " + font + "}")
                        + " (at " + button.m_252754_() + "," + button.m_252907_() + (button.f_93623_ ? ")" : ", inactive)"));
            } else if (child instanceof AbstractWidget widget) {
                System.out.println("  " + widget.getMessage().getString());
            }
        }
        for (int i = 0; i < entryLabels.size(); i++) {
            System.out.println("  [e" + (i + 1) + "] " + entryLabels.get(i));
        }
    }
}
