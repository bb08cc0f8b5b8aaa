// Stand-in for Minecraft's Entity: id, UUID, level, position, box, motion, persistent data, attachments and removal.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.common.extensions.IEntityExtension;
import net.neoforged.neoforge.entity.PartEntity;

public class Entity implements IEntityExtension, IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * One factory shared by every entity; Minecraft takes it from the entity's level.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    /**
     * Fixed defaults; Minecraft takes an entity's size from its EntityType.
     */
    public float width = 0.6F;
    public float height = 1.8F;
    public float fallDistance;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private boolean sharedFlagOnFire;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    public RandomSource random = RandomSource.create();
    public final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Component getName() {
        // Gives the class's simple name; Minecraft uses the custom name or the type's translated
        // description.
        return Component.literal(getClass().getSimpleName());
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Does only this bookkeeping; Minecraft's tick also handles fire and fluids, among others.
     */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    /**
     * Ignores partialTick, which Minecraft uses to interpolate rotation; yRot and xRot are never
     * assigned here, so this gives (0, 0, 1).
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /**
     * Always 0.85 times height, so 1.53 for the default 1.8; Minecraft sets eye height per entity
     * type.
     */
    public float getEyeHeight() {
        return height * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        Vec3 eye = getEyePosition();
        // Reads the block at the eye now; Minecraft uses fluids cached during tick and checks the
        // fluid's surface height.
        return level != null && level.getBlockState(BlockPos.containing(eye.x, eye.y, eye.z)).getFluidState().is(tag);
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick + getEyeHeight(), zo + (z - zo) * partialTick);
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public void setSharedFlagOnFire(boolean onFire) {
        this.sharedFlagOnFire = onFire;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean canBeHitByProjectile() {
        return isAlive();
    }

    /**
     * Always false; Minecraft compares the two entities' teams.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValue(this));
    }

    @Override
    public <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) attachments.put(type, value);
        return old;
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }

    public <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }
}
