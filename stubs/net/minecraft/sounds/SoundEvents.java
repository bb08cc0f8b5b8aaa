// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent PIG_DEATH = vanilla("entity.pig.death");
    public static final SoundEvent POWDER_SNOW_BREAK = vanilla("block.powder_snow.break");
    public static final SoundEvent SHIELD_BLOCK = vanilla("item.shield.block");
    public static final SoundEvent SHIELD_BREAK = vanilla("item.shield.break");
    public static final SoundEvent TOTEM_USE = vanilla("item.totem.use");

    private SoundEvents() {
    }

    /**
     * Builds unregistered events; Minecraft registers each in the sound event registry.
     */
    private static SoundEvent vanilla(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
