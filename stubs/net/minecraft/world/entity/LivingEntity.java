// Stand-in for Minecraft's LivingEntity: health, effects, attributes and the damage path.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Unlike Minecraft, where LivingEntity is abstract, this class is concrete.
 */
public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float lastHurt;
    private boolean dead;
    public boolean climbing;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Creates a missing attribute on demand from its default value, unlike Minecraft, where
     * getAttribute returns null for an attribute the entity does not have.
     */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    /**
     * Takes health off with no armor, resistance or absorption reduction and posts no
     * LivingDamageEvent.Post, unlike Minecraft.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(incoming);
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        float dealt;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            invulnerableTime = 20;
        }
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, source, dealt);
        NeoForge.EVENT_BUS.post(pre);
        dealt = pre.getNewDamage();
        if (dealt > 0.0F) {
            setHealth(getHealth() - dealt);
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Removes a non-player at once, unlike Minecraft, which leaves the body for a short death
     * animation before removing it.
     */
    public void die(DamageSource source) {
        if (dead || isRemoved()) {
            return;
        }
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        dead = true;
        if (!(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /**
     * Replaces an effect of the same kind outright, unlike Minecraft, which merges the new
     * instance into the existing one.
     */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance, source);
        NeoForge.EVENT_BUS.post(event);
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) {
            return false;
        }
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        effects.put(instance.getEffect(), instance);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public boolean onClimbable() {
        return climbing;
    }

    public void travel(Vec3 input) {
        Vec3 motion = getDeltaMovement();
        if (onClimbable() && input.y > 0.0) {
            motion = new Vec3(motion.x, 0.2D, motion.z);
        }
        setDeltaMovement(motion);
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
    }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(instance -> !instance.tick());
    }
}
