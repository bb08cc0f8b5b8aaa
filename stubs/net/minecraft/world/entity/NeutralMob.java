// Stand-in for Minecraft's NeutralMob: marks mobs that anger only when provoked.
package net.minecraft.world.entity;

public interface NeutralMob {
}
