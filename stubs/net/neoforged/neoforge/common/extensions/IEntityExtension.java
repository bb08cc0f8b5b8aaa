// Stand-in for NeoForge's IEntityExtension: extra entity behaviour (fluid pushing, capabilities).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.fluids.FluidType;

public interface IEntityExtension {
    default Entity self() {
        return (Entity) this;
    }

    default boolean isPushedByFluid(FluidType type) {
        // NeoForge defers to the entity's own isPushedByFluid(); here only spectators are exempt.
        return !self().isSpectator();
    }

    default <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(self(), null);
    }
}
