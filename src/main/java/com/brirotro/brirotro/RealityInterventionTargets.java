/*
 * Decides which entities the strike can target and reads or ends their health. Targets are living
 * entities plus one guardian crystal type, which is found by registry key and read or written only
 * by reflection. findHit picks the nearest valid entity along a line, and inRange measures lock
 * distance, including part entities. Part entities always resolve to their parent before they are
 * checked or returned.
 */
package com.brirotro.brirotro;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

final class RealityInterventionTargets {
    private static final ResourceLocation GUARDIAN_CRYSTAL = ResourceLocation.fromNamespaceAndPath("draconicevolution", "guardian_crystal");
    /** Looks up the getShieldPower getter by reflection, caching the result per class. */
    private static final ClassValue<Optional<Method>> SHIELD_POWER_GETTER = new ClassValue<>() {
        // A class without a public getShieldPower caches an empty Optional, so health returns 0
        // for it without trying again.
        @Override protected Optional<Method> computeValue(Class<?> type) {
            try { return Optional.of(type.getMethod("getShieldPower")); }
            catch (ReflectiveOperationException | SecurityException e) { return Optional.empty(); }
        }
    };

    private RealityInterventionTargets() {}

    /**
     * A part resolves to its parent, so multipart entities are targeted and checked as a whole.
     */
    static Entity root(Entity entity) { return entity instanceof PartEntity<?> part ? part.getParent() : entity; }
    static boolean isGuardianCrystal(Entity entity) { return GUARDIAN_CRYSTAL.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())); }
    static boolean supported(Entity entity) { return entity instanceof LivingEntity || isGuardianCrystal(entity); }
    static boolean valid(Entity entity) { return supported(entity) && entity.isAlive() && !entity.isRemoved() && !entity.isSpectator(); }

    /**
     * For a crystal, a result that is not a number, is NaN or infinite, or fails by reflection
     * gives 0. A negative result is raised to 0.
     */
    static float health(Entity entity) {
        if (entity instanceof LivingEntity living) return living.getHealth();
        if (isGuardianCrystal(entity)) {
            Optional<Method> getter = SHIELD_POWER_GETTER.get(entity.getClass());
            if (getter.isPresent()) {
                try {
                    Object value = getter.get().invoke(entity);
                    if (!(value instanceof Number n)) return 0.0F;
                    float shield = n.floatValue();
                    return Float.isFinite(shield) ? Math.max(0.0F, shield) : 0.0F;
                } catch (ReflectiveOperationException ignored) {}
            }
        }
        return 0.0F;
    }

    /**
     * A crystal's max health is its current shield, so a lock on it can never exceed the current
     * shield.
     */
    static float maxHealth(Entity entity) { return entity instanceof LivingEntity living ? living.getMaxHealth() : health(entity); }

    /**
     * A crystal is killed only after its shield is set to 0. If the setter is missing, nothing
     * happens. Entities that are neither living nor crystals are left alone.
     */
    static void killDirectly(Entity entity, DamageSource source) {
        if (entity instanceof LivingEntity living) {
            living.setHealth(0.0F);
            living.die(source);
        } else if (isGuardianCrystal(entity)) {
            try {
                entity.getClass().getMethod("setShieldPower", float.class).invoke(entity, 0.0F);
            } catch (ReflectiveOperationException ignored) {
                return;
            }
            entity.kill();
        }
    }

    /**
     * The initial nearest distance is the full segment length squared, so hits past the end are
     * ignored. The viewer and its own parts are excluded. A box containing start counts as
     * distance 0. On ties the later candidate wins, because the comparison is <=.
     */
    static EntityHitResult findHit(Level level, Entity viewer, Vec3 start, Vec3 end, AABB search) {
        EntityHitResult result = null;
        double nearest = start.distanceToSqr(end);
        for (Entity candidate : level.getEntities(viewer, search,
                entity -> entity.canBeHitByProjectile() && root(entity) != viewer && valid(root(entity)))) {
            AABB box = candidate.getBoundingBox().inflate(0.3D);
            Vec3 hit = box.contains(start) ? start : box.clip(start, end).orElse(null);
            if (hit == null) continue;
            double distance = start.distanceToSqr(hit);
            if (distance <= nearest) { nearest = distance; result = new EntityHitResult(root(candidate), hit); }
        }
        return result;
    }

    /**
     * First the center distance is checked, with both sides squared. For example, range 32
     * compares against 1024. Then each live part's box, inflated by 0.3, is measured from the
     * viewer's eye.
     */
    static boolean inRange(Entity target, Entity viewer, double range) {
        if (target.distanceToSqr(viewer) <= range * range) return true;
        PartEntity<?>[] parts = target.getParts();
        if (parts == null) return false;
        Vec3 eye = viewer.getEyePosition();
        for (PartEntity<?> part : parts) {
            if (part != null && part.isAlive() && part.getBoundingBox().inflate(0.3D).distanceToSqr(eye) <= range * range) return true;
        }
        return false;
    }
}
