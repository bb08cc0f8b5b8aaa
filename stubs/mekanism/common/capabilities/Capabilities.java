// Stand-in for Mekanism's Capabilities: the radiation entity capability, one RadiationEntity per living entity.
package mekanism.common.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import mekanism.api.radiation.capability.IRadiationEntity;
import mekanism.common.lib.radiation.capability.RadiationEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.capabilities.EntityCapability;

public final class Capabilities {
    public static final EntityCapability<IRadiationEntity, Void> RADIATION_ENTITY = EntityCapability.create(
            ResourceLocation.fromNamespaceAndPath("mekanism", "radiation_entity"), IRadiationEntity.class, Void.class);
    /**
     * Doses live only in this in-memory weak map, unlike Mekanism, which keeps the dose in data
     * saved with the entity.
     */
    private static final Map<Entity, RadiationEntity> RADIATION = new WeakHashMap<>();

    static {
        RADIATION_ENTITY.register((entity, context) -> entity instanceof LivingEntity living
                ? RADIATION.computeIfAbsent(entity, ignored -> new RadiationEntity(living)) : null);
    }

    private Capabilities() {
    }
}
