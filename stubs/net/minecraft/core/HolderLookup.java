// Stand-in for Minecraft's HolderLookup: the registry access handed to recipe result lookups.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
