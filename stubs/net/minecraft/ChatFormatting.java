// Stand-in for Minecraft's ChatFormatting: the chat colours the mod styles messages with.
package net.minecraft;

public enum ChatFormatting {
    GREEN,
    RED,
    LIGHT_PURPLE,
    YELLOW
}
