// Stand-in for Minecraft's ItemDisplayContext: where an item model is rendered.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    HEAD
}
