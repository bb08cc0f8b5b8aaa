// Stand-in for Minecraft's Pack: only its list position is used by the mod.
package net.minecraft.server.packs.repository;

public final class Pack {
    private Pack() {
    }

    public enum Position {
        TOP
    }
}
