// Stand-in for Forge 47's mod list: a button for each mod that registered a config screen factory.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModListScreen extends Screen {
    private final Screen parent;

    public ModListScreen(Screen parent) {
        super(Component.m_237113_("Mods"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int y = 30;
        // Forge's list shows every loaded mod with its details; here only mods whose context holds
        // a config factory get a button.
        for (var mod : FMLJavaModLoadingContext.CONTEXTS.entrySet()) {
            ConfigScreenHandler.ConfigScreenFactory factory = mod.getValue().getExtension(ConfigScreenHandler.ConfigScreenFactory.class);
            if (factory != null) {
                m_142416_(Button.m_253074_(Component.m_237113_("Config: " + mod.getKey()),
                        b -> f_96541_.m_91152_(factory.screenFunction().apply(f_96541_, this))).m_252987_(10, y, 200, 20).m_253136_());
                y += 24;
            }
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(10, f_96544_ - 30, 200, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
