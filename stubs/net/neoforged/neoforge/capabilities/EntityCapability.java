// Stand-in for NeoForge's EntityCapability: a named capability of entities with registered providers.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EntityCapability<T, C> {
    private final List<ICapabilityProvider<Entity, C, T>> providers = new ArrayList<>();

    private EntityCapability() {
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // Name and classes are ignored and each call makes a new capability, whereas NeoForge
        // hands back one shared instance per name.
        return new EntityCapability<>();
    }

    public void register(ICapabilityProvider<Entity, C, T> provider) {
        providers.add(provider);
    }

    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers) {
            T capability = provider.getCapability(entity, context);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }
}
