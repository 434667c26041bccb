// Stand-in for Minecraft 1.20.1's ChatFormatting: the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF), RED(0xFF5555), GOLD(0xFFAA00), BLUE(0x5555FF), GREEN(0x55FF55), GRAY(0xAAAAAA), WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
