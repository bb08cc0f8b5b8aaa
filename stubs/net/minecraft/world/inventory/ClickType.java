// Stand-in for Minecraft's ClickType: kinds of slot clicks a menu handles.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP
}
