// Stand-in for NeoForge's Capabilities: the energy capability the mod registers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class EnergyStorage {
        /**
         * NeoForge also defines BLOCK and ENTITY here; this stub has only ITEM.
         */
        public static final ItemCapability<IEnergyStorage, Void> ITEM =
                ItemCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class, Void.class);

        private EnergyStorage() {
        }
    }
}
