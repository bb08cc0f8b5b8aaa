// Stand-in for Minecraft's MobEffect: an effect kind, known by its holder in MobEffects.
package net.minecraft.world.effect;

public class MobEffect {
}
