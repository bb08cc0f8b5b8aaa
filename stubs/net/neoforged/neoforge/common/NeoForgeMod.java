// Stand-in for NeoForgeMod: the water fluid type, bound from the start.
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;

public class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = new DeferredHolder<>(ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type")),
            ResourceLocation.withDefaultNamespace("water"))) {
        // get() returns this one instance with no registry lookup, unlike NeoForge's holder.
        private final FluidType water = new FluidType();

        @Override
        public FluidType get() {
            return water;
        }
    };
}
