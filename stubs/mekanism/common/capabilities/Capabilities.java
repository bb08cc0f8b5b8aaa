// Stand-in for Mekanism's Capabilities: the radiation entity capability.
package mekanism.common.capabilities;

import mekanism.api.radiation.capability.IRadiationEntity;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.EntityCapability;

public final class Capabilities {
    public static final EntityCapability<IRadiationEntity, Void> RADIATION_ENTITY = EntityCapability.create(
            ResourceLocation.fromNamespaceAndPath("mekanism", "radiation_entity"), IRadiationEntity.class, Void.class);

    private Capabilities() {
    }
}
