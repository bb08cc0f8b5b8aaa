// Stand-in for Minecraft's Tag: NBT type ids.
package net.minecraft.nbt;

public interface Tag {
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_COMPOUND = 10;

    byte getId();
}
