// Stand-in for Minecraft's DamageSource: a damage type key, its entities, and type tags from a plain table.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * Tag membership is this fixed map, filled below; Minecraft reads damage type tags from data
     * packs.
     */
    public static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS = new HashMap<>();

    static {
        tag(DamageTypeTags.IS_FIRE, DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA,
                DamageTypes.HOT_FLOOR, DamageTypes.FIREBALL);
        tag(DamageTypeTags.IS_PROJECTILE, DamageTypes.ARROW, DamageTypes.MOB_PROJECTILE, DamageTypes.FIREBALL,
                DamageTypes.WITHER_SKULL, DamageTypes.FIREWORKS, DamageTypes.THROWN);
        tag(DamageTypeTags.IS_EXPLOSION, DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION,
                DamageTypes.FIREWORKS, DamageTypes.WITHER_SKULL);
        tag(DamageTypeTags.IS_FALL, DamageTypes.FALL);
        tag(DamageTypeTags.IS_LIGHTNING, DamageTypes.LIGHTNING_BOLT);
    }

    @SafeVarargs
    public static void tag(TagKey<DamageType> tag, ResourceKey<DamageType>... types) {
        TAGS.computeIfAbsent(tag, k -> new HashSet<>()).addAll(Set.of(types));
    }

    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        // Minecraft takes a registry holder whose DamageType carries a message id, scaling and
        // exhaustion; here the holder is built fresh with the key's path as its message id, so ids
        // need not match vanilla's.
        this.type = new Holder.Reference<>(key, new DamageType(key.location().getPath()));
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> key) {
        this(key, null, null);
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    public boolean is(TagKey<DamageType> tag) {
        // A tag absent from the table matches nothing.
        return type.unwrapKey().map(k -> TAGS.getOrDefault(tag, Set.of()).contains(k)).orElse(false);
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource(" + type.unwrapKey().map(k -> k.location().toString()).orElse("?") + ")";
    }
}
