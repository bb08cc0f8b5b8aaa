/*
 * Runs the server-side shield for players who carry a defense terminal bound to a CPU block.
 * Incoming hits first pass through FE-powered protection upgrades, then budget or evasion
 * coverage, and whatever is left becomes pending base bytes in a per-player pool. Each server tick
 * solves part of that pool using the CPU's threads and a shared heat state; when a per-player
 * countdown expires, part of the unsolved pool is applied to the player as magic damage.
 * Per-player state sits in static maps keyed by UUID or player and is wiped by clearPlayerState.
 * FORCE_SETTLING and RESERVATION_FAILED mark re-entrant calls that must bypass the shield.
 */
package com.brirotro.brirotro;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Defense-shield core logic.
 *
 * <p>Player damage is absorbed into the bound CPU's pending pool, solved over time, and whatever is still
 * unsolved when the countdown runs out is force-settled on the player.</p>
 */
@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.GAME)
public final class DefenseShield {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Forced settlement begins after 8 seconds, before any countdown multiplier. */
    private static final int FORCE_SETTLE_INTERVAL_TICKS = 160;

    /** Each absorption extends the countdown by up to 10 ticks, at most 80 ticks per countdown. */
    private static final int DAMAGE_COUNTDOWN_EXTENSION_TICKS = 10;
    /**
     * Caps the extensions within one countdown. With the 10-tick step, at most eight hits can
     * lengthen a single countdown.
     */
    private static final int DAMAGE_COUNTDOWN_MAX_EXTENSION_TICKS = 80;

    /** Pigmee rescue roll: 19 ticks before settlement. */
    private static final int PIGMEE_ROLL_TICKS = 19;
    /**
     * Resistance duration after a sacrifice: 160 ticks, which is 8 seconds at 20 ticks per second.
     */
    private static final int PIGMEE_RESISTANCE_TICKS = 160;
    /**
     * Amplifier 4 is Resistance level V, because amplifiers count from 0.
     */
    private static final int PIGMEE_RESISTANCE_AMPLIFIER = 4;
    /**
     * Stay time of the rescue title; the fade-in and fade-out are both sent as 0.
     */
    private static final int PIGMEE_HINT_TICKS = 20;
    /**
     * Boolean flags in the PlayerPersisted compound. The sacrificed flag is set when a pigmee dies
     * for the player; the reunion flag is set once a hyperdimensional pigmee is first carried.
     */
    private static final String PIGMEE_SACRIFICED_KEY = "brirotro:pigmee_sacrificed";
    private static final String PIGMEE_REUNION_KEY = "brirotro:pigmee_reunion";

    /** Pending data per player, in base bytes. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();
    /**
     * Heat state per bound CPU position, with one inner map per server. The outer WeakHashMap lets
     * a stopped server and its states be collected.
     */
    private static final Map<MinecraftServer, Map<HeatedCpu, SolvingHeat>> CPU_HEAT = new WeakHashMap<>();
    /**
     * Shared heat states keyed weakly by the CPU's cluster object, so every position in one
     * cluster resolves to the same state.
     */
    private static final Map<MinecraftServer, Map<Object, SolvingHeat>> CPU_HEAT_CLUSTERS = new WeakHashMap<>();

    /**
     * Key for CPU_HEAT: the binding's dimension plus an immutable copy of its position.
     */
    private record HeatedCpu(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * A terminal seen bound this tick. The active flag is true only when its CPU is live, and
     * payCoolingUpgrade charges only active sources.
     */
    private record CoolingSource(ServerPlayer player, ItemStack terminal, boolean active) {
    }

    /**
     * The battery that paid this tick's cooling fee, and whether it paid the frost rate or the
     * plain one.
     */
    private record CoolingChoice(TerminalEnergy battery, boolean frost) {
    }

    /**
     * Digital-upgrade bookkeeping: solves counted toward the next trigger, the start tick of the
     * current 20-tick window, and the triggers fired in that window.
     */
    private record DigitalSolveState(int solves, long windowStart, int triggers) {
    }

    /** Remaining forced-settlement countdown. */
    private static final Map<UUID, Integer> COUNTDOWN = new ConcurrentHashMap<>();

    /** The full countdown length once one exists, as the denominator of solving progress. */
    private static final Map<UUID, Integer> COUNTDOWN_FULL = new ConcurrentHashMap<>();

    /** Cumulative damage-countdown extension ticks in this countdown. */
    private static final Map<UUID, Integer> COUNTDOWN_EXTENSION_USED = new ConcurrentHashMap<>();
    /** Players currently taking settlement damage; their hurt calls bypass the shield. */
    private static final Set<UUID> FORCE_SETTLING = ConcurrentHashMap.newKeySet();
    /**
     * Consecutive ticks a loaded binding had no intact, formed CPU. The counter is removed when
     * the CPU is seen again or the binding is inactive.
     */
    private static final int CPU_GONE_GRACE_TICKS = 20;
    private static final Map<UUID, Integer> CPU_GONE_TICKS = new ConcurrentHashMap<>();

    /** Interception saves allowed before the shield breaks. */
    private static final int MAX_INTERCEPT_SAVES = 3;

    /**
     * Budget coverage cap per point of maximum health, used by budgetAbsorption.
     */
    private static final float BUDGET_HEALTH_MULTIPLIER = 8.0F;
    /**
     * Server ticks queued between the shield-block sound and the shield-break sound on the last
     * interception save.
     */
    private static final int SHIELD_BREAK_DELAY_TICKS = 5;

    /** Interception saves used; cleared with the player state. */
    private static final Map<UUID, Integer> INTERCEPT_SAVES_USED = new ConcurrentHashMap<>();

    /** Countdowns to a one-shot shield-break sound. */
    private static final Map<UUID, Integer> PENDING_SHIELD_BREAK = new ConcurrentHashMap<>();

    /** How many times the omni upgrade has fired; cleared with the player state. */
    private static final Map<UUID, Integer> OMNI_UPLOADS = new ConcurrentHashMap<>();

    /**
     * Damage type key that onLivingDeath treats as the guardian laser.
     */
    private static final ResourceKey<DamageType> DE_GUARDIAN_LASER = ResourceKey.create(
        Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("draconicevolution", "guardian_laser"));
    /**
     * Flying into a wall counts as fall damage for the fall upgrade.
     */
    private static final ResourceKey<DamageType> FLY_INTO_WALL_DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "fly_into_wall"));
    /**
     * The vanilla freeze damage type, cancelled by the frost upgrade.
     */
    private static final ResourceKey<DamageType> POWDER_SNOW_FREEZE_DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "freeze"));
    /**
     * Damage pushed into the pool when a guardian laser kill is turned into a save.
     */
    private static final int CHAOS_LASER_DAMAGE_POINTS = 20;

    /**
     * Game time of the player's last LivingIncomingDamageEvent. onLivingDeath compares it with the
     * death tick to decide whether the death came through the normal damage path.
     */
    private static final Map<UUID, Long> LAST_INCOMING_DAMAGE_TICK = new ConcurrentHashMap<>();
    /**
     * Last tick a save notice was shown. The abnormal-death notice and the hyper pigmee notice
     * share this entry and its 20-tick cooldown.
     */
    private static final Map<UUID, Long> ABNORMAL_SAVE_NOTIFY_TICK = new ConcurrentHashMap<>();
    private static final int ABNORMAL_SAVE_NOTIFY_COOLDOWN_TICKS = 20;
    /**
     * Id of the transient max-health modifier granted by the HP buffer card.
     */
    private static final ResourceLocation HP_BUFFER_MODIFIER_ID =
        ResourceLocation.fromNamespaceAndPath("brirotro", "hp_buffer_card");
    /**
     * Grace states for the dark and HP effects, held weakly per player object.
     */
    private static final Map<ServerPlayer, TerminalEffectGrace> DARK_EFFECT_GRACE = new WeakHashMap<>();
    private static final Map<ServerPlayer, TerminalEffectGrace> HP_EFFECT_GRACE = new WeakHashMap<>();

    /** Players whose CPU reservation is being checked; guards against re-entrant checks. */
    private static final Set<UUID> RESERVATION_CHECKING = new HashSet<>();
    /** Players whose reservation failure is being handled; skips nested checks. */
    private static final Set<UUID> RESERVATION_FAILED = new HashSet<>();
    /**
     * Overworld game time of the player's last reservation failure that involved pending data or a
     * bound terminal.
     */
    private static final Map<ServerPlayer, Long> RESERVATION_FAILED_TICK = new WeakHashMap<>();
    /**
     * Per-player bit mask of upgrades whose upkeep was paid this tick, built by tickDefenseUpkeep
     * and read by defensePowered.
     */
    private static final Map<UUID, Integer> DEFENSE_UPKEEP = new ConcurrentHashMap<>();

    /**
     * Distinct single bits for the DEFENSE_UPKEEP mask, one per protection upgrade.
     */
    private static final int POWER_FLAME = 1;
    private static final int POWER_PROJECTILE = 2;
    private static final int POWER_EXPLOSION = 4;
    private static final int POWER_FALL = 8;
    private static final int POWER_DARK = 16;
    private static final int POWER_FROST = 32;

    /**
     * Per-player digital-upgrade state. resetDigitalSolves zeroes only its solve counter.
     */
    private static final Map<UUID, DigitalSolveState> DIGITAL_SOLVE = new ConcurrentHashMap<>();

    /**
     * Static holder; the private constructor keeps it from being created.
     */
    private DefenseShield() {
    }

    /** Cancels incoming damage that the terminal's upgrades protect against. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Recorded before any early return. This way onLivingDeath can still tell that a death in
        // this tick came through the regular incoming-damage event, even when the shield ignored
        // the hit.
        LAST_INCOMING_DAMAGE_TICK.put(player.getUUID(), player.level().getGameTime());

        // While a reservation failure is being handled, its settlement damage must land, so no
        // protection is granted.
        if (RESERVATION_FAILED.contains(player.getUUID())) {
            return;
        }
        // Settlement and sacrifice damage is applied with FORCE_SETTLING set. Letting an upgrade
        // cancel it here would undo the settlement.
        if (FORCE_SETTLING.contains(player.getUUID())) {
            return;
        }

        // Radiation is checked before any terminal lookup, and only while the radiation shielding
        // reports protection. The key for the radiation type from the mekanism namespace is
        // rebuilt on every call.
        if (event.getSource().is(
                ResourceKey.create(Registries.DAMAGE_TYPE,
                        ResourceLocation.fromNamespaceAndPath("mekanism", "radiation"))) && isRadiationProtected(player, false)) {
            event.setCanceled(true);
            return;
        }

        // Passing true means a deferred task exists when the CPU reservation is ensured. An empty
        // result covers several cases: no bound terminal, a re-entrant lookup, or a failed
        // reservation.
        ItemStack terminal = findEffectiveTerminal(player, true);
        if (!player.isAlive() || terminal.isEmpty()) {
            return;
        }

        // A hyperdimensional pigmee cancels any damage that gets this far, so the per-upgrade
        // checks below never run while it is on the terminal.
        if (hasHyperPigmee(player)) {
            event.setCanceled(true);
            LOGGER.debug("[{}] {} ignored incoming damage ({}) thanks to the hyperdimensional pigmee",
                "brirotro", player.getName().getString(), describeDamageType(event.getSource()));
            return;
        }

        if (FORCE_SETTLING.contains(player.getUUID())) {
            return;
        }

        // Each protection below needs two things: its card on the terminal and this tick's paid
        // upkeep bit. Magma cube attacks count as fire whatever their damage type is.
        if (isFlameProtected(player) && (event.getSource().is(DamageTypeTags.IS_FIRE) || isMagmaCubeAttack(event.getSource()))) {
            event.setCanceled(true);
            LOGGER.debug("[{}] {} ignored incoming damage ({}) thanks to the flame upgrade",
                "brirotro", player.getName().getString(),
                event.getSource().typeHolder().unwrapKey().map(key -> key.location().toString()).orElse("unknown"));
            return;
        }

        // Only the freeze damage type is cancelled here. The frozen-tick counter itself is reset
        // in onPlayerTick.
        if (isFrostProtected(player) && event.getSource().is(POWDER_SNOW_FREEZE_DAMAGE)) {
            event.setCanceled(true);
            LOGGER.debug("[{}] {} ignored powder snow freezing thanks to the frost upgrade",
                "brirotro", player.getName().getString());
            return;
        }

        if (isProjectileProtected(player)) {
            DamageSource source = event.getSource();
            // The entity test catches projectiles whose damage source lacks the projectile tag, by
            // matching the direct entity's class.
            if (source.is(DamageTypeTags.IS_PROJECTILE) || isKnownProjectileEntity(source)) {
                event.setCanceled(true);
                LOGGER.debug("[{}] {} ignored a projectile ({}) thanks to the projectile upgrade",
                    "brirotro", player.getName().getString(),
                    source.getDirectEntity() == null ? "unknown" : source.getDirectEntity().getClass().getSimpleName());
                return;
            }
        }

        // Explosion protection covers any damage carrying the explosion tag.
        if (isExplosionProtected(player) && event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
            event.setCanceled(true);
            LOGGER.debug("[{}] {} ignored an explosion thanks to the explosion upgrade", "brirotro",
                player.getName().getString());
            return;
        }

        if (isFallProtected(player) && (event.getSource().is(DamageTypeTags.IS_FALL)
                || event.getSource().is(FLY_INTO_WALL_DAMAGE))) {
            event.setCanceled(true);
            LOGGER.debug("[{}] {} ignored a fall/crash hit ({}) thanks to the fall upgrade",
                "brirotro", player.getName().getString(),
                event.getSource().typeHolder().unwrapKey().map(key -> key.location().toString()).orElse("unknown"));
            return;
        }
    }

    /**
     * Covers damage with the budget upgrade or the evasion card; otherwise absorbs it into the CPU pool and
     * lets interception cap a lethal remainder.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageBeforeHealth(LivingDamageEvent.Pre event) {
        // Runs at LOWEST priority, so it sees the damage after other handlers have changed it. The
        // stages are full budget prepayment, then evasion, then absorption into the pool, then
        // interception of a lethal remainder.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Settlement damage must reach health unchanged, so it is neither absorbed nor intercepted
        // here.
        if (FORCE_SETTLING.contains(player.getUUID())) {
            return;
        }
        if (RESERVATION_FAILED.contains(player.getUUID())) {
            return;
        }
        // Zero or negative damage left by earlier handlers needs nothing from the shield.
        if (!player.isAlive() || event.getNewDamage() <= 0.0F) {
            return;
        }

        ItemStack terminal = findEffectiveTerminal(player, true);
        if (terminal.isEmpty()) {
            return;
        }
        // Only the owner's damage is absorbed. A terminal bound to another player's CPU gives no
        // coverage here.
        CpuBinding binding = terminal.get(BriroTro.BINDING.get());
        if (binding == null || !binding.owner().equals(player.getUUID())) {
            return;
        }

        // A CPU that is unloaded, destroyed, unformed or inactive gives no shield at all. Budget,
        // evasion and absorption are all skipped and the damage passes unchanged.
        CpuAccess cpu = liveCpu(player, binding);
        if (cpu == null) {
            return;
        }
        TerminalLimits limits = TerminalLimits.of(terminal);

        // Full prepayment wipes the hit only when the whole damage fits under the affordable
        // budget and exactly damagePoints points are paid. For example, 4.3 damage costs 5 points;
        // a maxPrepayPoints of 4 fails the test. The hit then falls through to evasion and to
        // partial budget coverage inside absorbDamagePoints.
        if (limits.budgetUpgrade) {
            int parallel = usableParallel(player, limits, cpu);
            int maxPrepayPoints = affordableBudgetAbsorption(player, terminal, parallel, event.getNewDamage());
            int damagePoints = damagePointsForCost(event.getNewDamage());
            if (event.getNewDamage() <= maxPrepayPoints && spendDamageAbsorption(player, terminal, damagePoints,
                    TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT) == damagePoints) {
                LOGGER.debug("[{}] {} ignored {} damage thanks to the budget upgrade", "brirotro",
                    player.getName().getString(), event.getNewDamage());
                event.setNewDamage(0.0F);
                return;
            }
        }

        // A successful evasion has already zeroed the damage, so absorption is skipped.
        if (tryEvadeDamage(player, terminal, event)) {
            return;
        }

        // The event damage becomes whatever the pool could not take. If absorption failed the
        // reservation, the pool was already settled and cleared, so interception is skipped.
        event.setNewDamage(absorbDamagePoints(player, limits, cpu, terminal, event.getNewDamage()));
        if (cpuReservationFailedThisTick(player)) {
            return;
        }

        // Interception trims only the part that still reaches health, and only when that part
        // would be lethal.
        guardLethalOverflow(player, event, terminal, limits.interceptionUpgrade);
    }

    /**
     * Rolls nextInt(100) against EVASION_PERCENT, and a successful roll must still pay the FE
     * cost. With too little FE the hit continues to absorption, just as if the roll had failed.
     */
    private static boolean tryEvadeDamage(ServerPlayer player, ItemStack terminal, LivingDamageEvent.Pre event) {
        if (!TerminalLimits.hasEvasionCard(terminal)
            || player.getRandom().nextInt(100) >= TerminalLimits.EVASION_PERCENT) {
            return false;
        }
        if (!new TerminalEnergy(terminal, terminalHeat(player, terminal)).spend(TerminalLimits.EVASION_FE_COST)) {
            return false;
        }
        event.setNewDamage(0.0F);
        LOGGER.debug("[{}] {} ignored incoming damage thanks to the evasion card", "brirotro",
            player.getName().getString());
        return true;
    }

    /**
     * Runs every player tick. deferredTaskExists is set whenever the pool holds data. The HP
     * buffer must pay its per-tick FE, and effectWithGrace decides whether the max-health bonus
     * stays. Water breathing refills air only while the eyes are in water and that tick's FE is
     * paid.
     */
    private static void tickEnergyEffectCards(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        TerminalEnergy battery = terminal.isEmpty() ? null : new TerminalEnergy(terminal, terminalHeat(player, terminal));
        boolean buffer = battery != null && TerminalLimits.hasHpBufferCard(terminal)
            && battery.spend(TerminalLimits.HP_BUFFER_FE_PER_TICK);
        if (effectWithGrace(player, terminal, buffer, HP_EFFECT_GRACE)) {
            applyMaxHealthBonus(player);
        } else {
            clearMaxHealthBonus(player);
        }
        if (battery != null && TerminalLimits.hasWaterBreathingModule(terminal)
            && player.isEyeInFluid(FluidTags.WATER) && battery.spend(TerminalLimits.WATER_BREATHING_FE_PER_TICK)) {
            player.setAirSupply(player.getMaxAirSupply());
        }
    }

    /**
     * The modifier-id check keeps repeated calls from adding the same bonus twice.
     */
    private static void applyMaxHealthBonus(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || maxHealth.getModifier(HP_BUFFER_MODIFIER_ID) != null) {
            return;
        }
        // A transient modifier is not written to saved player data, so the bonus lasts only while
        // this tick logic keeps it applied.
        maxHealth.addTransientModifier(new AttributeModifier(
            HP_BUFFER_MODIFIER_ID, TerminalLimits.HP_BUFFER_MAX_HEALTH_BONUS, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void clearMaxHealthBonus(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || maxHealth.getModifier(HP_BUFFER_MODIFIER_ID) == null) {
            return;
        }
        maxHealth.removeModifier(HP_BUFFER_MODIFIER_ID);
        // Health above the reduced maximum is clamped down. Removing the bonus can cost hit points
        // but does not kill.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Per-player loop run once per server tick. Dead players lose their reservation, upkeep mask
     * and shield state. For live players the order matters: the CPU-gone check, then the
     * reservation, then induction charging, then solving, and last the countdown, which may settle
     * or roll the pigmee.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Heat observations are rebuilt for every CPU before any player solves, so canSolve and
        // reduceSolve below see this tick's cooling.
        tickCpuHeat(event.getServer());
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!player.isAlive()) {
                CpuReservations.release(player);
                DEFENSE_UPKEEP.remove(player.getUUID());
                clearPlayerState(player);
                continue;
            }

            // The delayed shield-break sound counts down even for players without a terminal.
            tickPendingShieldBreak(player);

            ItemStack terminal = findBoundTerminal(player);
            CpuBinding binding = terminal.isEmpty() ? null : terminal.get(BriroTro.BINDING.get());
            boolean bindingActive = binding != null && binding.owner().equals(player.getUUID());

            boolean chunkLoaded = false;
            CpuAccess cpu = null;
            if (bindingActive) {
                chunkLoaded = isChunkLoaded(player, binding);
                cpu = chunkLoaded ? rawCpu(player, binding) : null;
                // An unloaded chunk never counts as gone. Only a loaded position without an
                // intact, formed CPU advances the grace counter, which is cleared whenever the CPU
                // is seen again.
                boolean cpuGone = chunkLoaded && (cpu == null || cpu.destroyed || !cpu.formed);
                if (!cpuGone) {
                    CPU_GONE_TICKS.remove(player.getUUID());
                } else if (bumpCpuGoneTicks(player.getUUID()) >= CPU_GONE_GRACE_TICKS) {
                    terminal.remove(BriroTro.BINDING.get());
                    CpuReservations.release(player);
                    int lost = settlePendingDamage(player, terminal, TerminalLimits.hasInterceptionUpgrade(terminal));
                    CPU_GONE_TICKS.remove(player.getUUID());
                    player.displayClientMessage(lost > 0
                        ? Component.translatable("message.brirotro.auto_unbound_settle", lost)
                        : Component.translatable("message.brirotro.auto_unbound"), true);
                    LOGGER.info("[{}] {} bound CPU is gone or no longer formed - auto-unbound ({} damage settled)",
                        "brirotro", player.getName().getString(), lost);
                    continue;
                }
            } else {
                CPU_GONE_TICKS.remove(player.getUUID());
            }

            // The reservation is checked even without a binding. On failure, failCpuReservation
            // settles any pending data and clears state, and the player is skipped for the rest of
            // this tick.
            if (!CpuReservations.ensure(player, terminal, cpu, getPendingBytes(player) > 0)) {
                failCpuReservation(player);
                continue;
            }

            // Induction charging needs a fully live CPU and the appflux mod loaded. The CPU's grid
            // is handed to the compat class.
            if (bindingActive && chunkLoaded && cpu != null && cpu.formed && cpu.active && !cpu.destroyed
                    && TerminalLimits.hasInductionCard(terminal) && ModList.get().isLoaded("appflux")) {
                AppliedFluxCompat.charge(player, terminal, cpu.grid);
            }

            int pendingBase = getPendingBytes(player);
            // An empty pool wipes the countdown, omni and interception counters every tick, so
            // those values exist only while data is pending.
            if (pendingBase <= 0) {
                clearPlayerState(player);
                continue;
            }
            // Without a live, active CPU the pool is kept but neither solved nor counted down. The
            // countdown stays frozen until the CPU returns or the gone check unbinds it.
            if (!bindingActive || !chunkLoaded || cpu == null || !cpu.active) {
                continue;
            }

            TerminalLimits limits = TerminalLimits.of(terminal);

            // Solve part of the pool each tick; when the countdown runs out, the unsolved remainder is settled.
            int fullCountdown = COUNTDOWN_FULL.getOrDefault(player.getUUID(), 0);
            // A missing full length means no countdown has started yet. Starting one here may
            // spend the extension FE.
            if (fullCountdown <= 0) {
                fullCountdown = beginCountdown(player, limits);
            }
            // The elapsed ticks feed solveBytesPerInterval. The product is widened to long before
            // it is multiplied by the base-bytes factor, so it cannot wrap.
            int elapsed = solvingTicks(player, fullCountdown);
            long capacityBase = (long) limits.solveBytesPerInterval(cpu.threads, elapsed, omniParallelBonus(player, limits, cpu))
                * limits.baseBytesPerMemoryByte();
            // Three boosts apply in turn to the running long capacity: Mekanism speed cards, the
            // FE computation upgrade, and the count of simultaneous interference targets.
            capacityBase = TerminalLimits.boostMekanismSolve(capacityBase,
                TerminalLimits.mekanismSpeedCards(terminal));
            boolean feComputationUpgrade = TerminalLimits.hasFeComputationUpgrade(terminal);
            capacityBase = TerminalLimits.boostFeComputationSolve(capacityBase, feComputationUpgrade);
            capacityBase = TerminalLimits.boostInterferenceContagionSolve(
                capacityBase, RealityInterventionHandler.simultaneousTargets(player));
            SolvingHeat heatState = heatState(player, terminal, cpu);
            // Heat can block solving for the whole tick; the overclock flag feeds that test.
            boolean canSolve = heatState.canSolve(player.serverLevel().getGameTime(), limits.overclockUpgrade);
            if (canSolve && capacityBase > 0) {
                // With solvesEverything, the whole pool is solved in one tick. Otherwise the
                // capacity is clamped to int, reduced by heat, raised to at least 1 and capped at
                // the pool. So capacity 500 reduced to 0 with 40 pending still solves 1.
                int solveThisTick = limits.solvesEverything() ? pendingBase
                    : Math.min(pendingBase, Math.max(1, heatState.reduceSolve((int) Math.min(Integer.MAX_VALUE, capacityBase))));
                // Bytes already paid for by reality intervention count as solved without touching
                // the battery. Only the rest goes to the battery's solve, and whatever it reports
                // solved is added.
                int prepaid = Math.min(solveThisTick, RealityInterventionHandler.pendingBytes(player));
                TerminalEnergy terminalBattery = new TerminalEnergy(terminal, heatState.heat());
                int solved = prepaid;
                if (solveThisTick > prepaid) {
                    solved += terminalBattery.solve(solveThisTick - prepaid);
                }
                // The pool, the intervention share and the heat state all take the same solved
                // count before the digital upgrade may clear more.
                pendingBase = pendingBase - solved;
                RealityInterventionHandler.consumeSolved(player, solved);
                setPendingBytes(player, pendingBase);
                heatState.solved(solved, feComputationUpgrade);
                // The digital upgrade counts only ticks that solved at least one byte.
                if (solved > 0) {
                    pendingBase = applyDigitalSolve(player, terminal, terminalBattery, pendingBase, player.serverLevel().getGameTime());
                }
                LOGGER.debug("[{}] {} solved {} base bytes (remaining={} base bytes)",
                    "brirotro", player.getName().getString(), solved, pendingBase);
            }
            // Solving can empty the pool before the countdown ticks; in that case there is no
            // settlement and no roll.
            if (pendingBase <= 0) {
                clearPlayerState(player);
                continue;
            }

            // The countdown advances only on ticks that reach this point: a live CPU with data
            // still pending after solving.
            int remaining = tickCountdown(player, fullCountdown);
            boolean settleNow = remaining <= 0;
            // The plain pigmee acts only when no hyperdimensional pigmee sits on the terminal.
            boolean pigmeeActive = limits.pigmeeFumo && !TerminalLimits.hasHyperPigmeeFumo(terminal);
            // The rescue roll fires on the tick when remaining equals PIGMEE_ROLL_TICKS. If
            // absorption later lifts the countdown back above 19, that tick can come again and
            // roll once more.
            boolean rollNow = !settleNow && remaining == PIGMEE_ROLL_TICKS && pigmeeActive;
            if (!settleNow && !rollNow) {
                continue;
            }

            int parallel = usableParallel(player, limits, cpu);
            if (settleNow) {
                // A lethal settlement may be taken by the pigmee instead.
                boolean saved = pigmeeActive
                    && tryPigmeeSacrifice(player, terminal, pendingBase, limits, parallel);
                // If the sacrifice declines, forceSettle applies the settlement and restarts the
                // countdown while data remains.
                if (!saved) {
                    forceSettle(player, pendingBase, limits, parallel);
                }
            } else {
                // A rescue only shrinks the pool; the settlement still runs when remaining reaches
                // zero.
                tryPigmeeRescue(player, pendingBase, limits, terminal, parallel);
            }
        }
        // Called once after the whole player loop.
        InterferenceContagion.flush(event.getServer());
    }

    /** Absorbs damage into the pending pool up to the CPU's capacity and returns the damage left over. */
    private static float absorbDamagePoints(ServerPlayer player, TerminalLimits limits, CpuAccess cpu,
            ItemStack terminal, float incomingDamage) {
        // Pool capacity in memory bytes is the bonus-adjusted CPU storage plus the compounded omni
        // storage bonus. The ceiling in base bytes is that capacity times baseBytesPerMemoryByte.
        long pool = limits.effectiveStorageWithBonus(cpu.storageBytes) + omniStorageBonus(player, limits, cpu);
        int parallel = usableParallel(player, limits, cpu);
        // No storage, no usable co-processors or no damage means nothing is absorbed and the
        // damage comes back untouched.
        if (pool <= 0 || parallel <= 0 || incomingDamage <= 0.0F) {
            return incomingDamage;
        }

        float damage = incomingDamage;
        // Partial budget coverage: points paid from FE come off before the pool is sized, so a
        // fully paid hit never enters the pool.
        if (limits.budgetUpgrade) {
            int coverage = paidBudgetAbsorption(player, terminal, parallel, damage);
            damage -= coverage;
            if (damage <= 0.0F) {
                LOGGER.debug("[{}] {} ignored {} damage thanks to the budget upgrade ({} absorbed)",
                    "brirotro", player.getName().getString(), incomingDamage, coverage);
                return 0.0F;
            }
        }

        int multiplier = limits.baseBytesPerMemoryByte();
        long maxBase = pool * multiplier;
        int pendingBase = getPendingBytes(player);
        long spaceBase = maxBase - pendingBase;
        // Worked example with B base bytes per damage point: 3.5 damage needs ceil(3.5*B) bytes.
        // If only 2*B bytes of space remain, acceptedBase is 2*B and acceptedDamage is 2.0, so 1.5
        // damage goes back to the caller.
        long rawBase = (long) Math.ceil(damage * (double) TerminalLimits.BASE_BYTES_PER_DAMAGE);
        // The second bound keeps pendingBase plus acceptedBase within int range. A pool already
        // over its ceiling yields zero space, not a negative value.
        long maxAcceptedBase = Math.max(0L, Math.min(spaceBase, (long) Integer.MAX_VALUE - pendingBase));
        int acceptedBase = (int) Math.min(rawBase, maxAcceptedBase);
        float acceptedDamage = Math.min(damage, acceptedBase / (float) TerminalLimits.BASE_BYTES_PER_DAMAGE);

        // With interception, FE pays for half of the whole absorbed points; the rest enters the pool.
        int acceptedPoints = (int) Math.floor(acceptedDamage);
        // Interception asks FE for half of the whole accepted points, rounded down: 7 accepted
        // points ask for 3. Those points leave the pool bytes but still count as accepted, so they
        // neither enter the pool nor reach the player.
        int interceptPoints = limits.interceptionUpgrade
            ? spendDamageAbsorption(player, terminal, acceptedPoints / 2, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT) : 0;
        acceptedBase -= interceptPoints * TerminalLimits.BASE_BYTES_PER_DAMAGE;
        // The reservation is confirmed before the pool grows. On failure, failCpuReservation
        // settles the pool and the full post-budget damage goes back to the caller.
        if (acceptedBase > 0 && !CpuReservations.ensure(player, findBoundTerminal(player), cpu, true)) {
            failCpuReservation(player);
            return damage;
        }
        int updatedPending = pendingBase;
        int clearedBase = 0;
        if (acceptedBase > 0) {
            updatedPending = pendingBase + acceptedBase;
            // Each upload raises OMNI_UPLOADS, which is capped at OMNI_MAX_UPLOADS. That count
            // drives the parallel and storage bonuses, and part of the new pool total is cleared
            // at once.
            if (limits.omniUpgrade) {
                int uploads = OMNI_UPLOADS.merge(player.getUUID(), 1, Integer::sum);
                if (uploads > TerminalLimits.OMNI_MAX_UPLOADS) {
                    uploads = TerminalLimits.OMNI_MAX_UPLOADS;
                    OMNI_UPLOADS.put(player.getUUID(), uploads);
                }
                // The reservation is checked again after the upload count has changed.
                if (!CpuReservations.ensure(player, findBoundTerminal(player), cpu, true)) {
                    failCpuReservation(player);
                    return damage;
                }
                // The cleared share is taken from the pool including this hit and computed in
                // long. For example, 1000 pending at a 10 percent setting would clear 100.
                clearedBase = (int) (updatedPending * (long) TerminalLimits.OMNI_STORAGE_CLEAR_PERCENT / 100L);
                updatedPending -= clearedBase;
                LOGGER.info("[{}] {} omni upload #{}: temporary parallel +{}, storage +{}B "
                        + "(cleared {}B of the pool, {}B left)",
                    "brirotro", player.getName().getString(), uploads,
                    omniParallelBonus(player, limits, cpu), omniStorageBonus(player, limits, cpu),
                    clearedBase, updatedPending);
            }
            setPendingBytes(player, updatedPending);
            // The heat state is told about the upload, with the omni flag, only after the pool has
            // been written.
            SolvingHeat heat = heatState(player, terminal);
            if (heat != null) {
                heat.uploaded(limits.omniUpgrade);
            }
            // Absorption adds up to DAMAGE_COUNTDOWN_EXTENSION_TICKS to a running countdown, or
            // starts a new one.
            extendCountdownOnAbsorption(player, limits);
        }
        LOGGER.info("[{}] {} absorbed {} damage into CPU ({} intercepted; pending={}B / capacity={}B of terminal memory, coProcessors={})",
            "brirotro", player.getName().getString(), acceptedBase / (float) TerminalLimits.BASE_BYTES_PER_DAMAGE,
            interceptPoints,
            updatedPending / multiplier, pool, parallel);
        // Only damage that did not fit in the pool reaches health; budget-covered and intercepted
        // points are already out.
        return Math.max(0.0F, damage - acceptedDamage);
    }

    /**
     * Saves a bound player who dies outside the normal damage path, or who carries the hyperdimensional pigmee,
     * with 1 HP. A Chaos Guardian laser kill is saved at full health and its damage is queued for solving.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A death during reservation-failure handling is allowed to happen, and the reservation
        // and state are released.
        if (RESERVATION_FAILED.contains(player.getUUID())) {
            CpuReservations.release(player);
            clearPlayerState(player);
            return;
        }

        boolean chaosGuardianLaser = isChaosGuardianLaser(event.getSource());
        ItemStack terminal = findEffectiveTerminal(player, true);
        // Without an effective terminal there is no save, and reservation and state are dropped.
        if (terminal.isEmpty()) {
            clearPlayerState(player);
            CpuReservations.release(player);
            return;
        }
        CpuBinding binding = terminal.get(BriroTro.BINDING.get());
        // A binding owned by someone else clears the shield state but leaves the reservation
        // untouched.
        if (binding == null || !binding.owner().equals(player.getUUID())) {
            clearPlayerState(player);
            return;
        }

        long tick = player.level().getGameTime();
        // A death in the same game tick as a LivingIncomingDamageEvent counts as the normal damage
        // path; any other death counts as abnormal.
        boolean throughNormalDamagePath = normalDamagePathThisTick(player, tick);
        boolean hyperPigmeeGuard = TerminalLimits.hasHyperPigmeeFumo(terminal);
        // A guardian laser kill is always cancelled and the player restored to full health.
        // CHAOS_LASER_DAMAGE_POINTS are then pushed through absorbDamagePoints, and whatever does
        // not fit is dropped rather than applied.
        if (chaosGuardianLaser) {
            event.setCanceled(true);
            player.setHealth(player.getMaxHealth());
            CpuAccess cpu = liveCpu(player, binding);
            if (cpu != null) {
                TerminalLimits limits = TerminalLimits.of(terminal);
                float afterCoverage = absorbDamagePoints(player, limits, cpu, terminal, CHAOS_LASER_DAMAGE_POINTS);
                // If absorbing the laser damage failed the reservation, the save is undone: the
                // event proceeds and health is set to 0.
                if (cpuReservationFailedThisTick(player)) {
                    event.setCanceled(false);
                    player.setHealth(0.0F);
                    CpuReservations.release(player);
                    return;
                }
                LOGGER.info("[{}] {} was killed by the Chaos Guardian laser (bypassing the damage path); "
                        + "saved with full health, queued {} damage for solving ({} not absorbed was dropped)",
                    "brirotro", player.getName().getString(), CHAOS_LASER_DAMAGE_POINTS, afterCoverage);
            } else {
                LOGGER.info("[{}] {} was killed by the Chaos Guardian laser; saved with full health "
                        + "(no live CPU to queue the {} damage)",
                    "brirotro", player.getName().getString(), CHAOS_LASER_DAMAGE_POINTS);
            }
            return;
        }
        // Deaths through the normal path are accepted unless the hyperdimensional pigmee is on the
        // terminal, since the shield's damage handlers already had their turn.
        if (throughNormalDamagePath && !hyperPigmeeGuard) {
            clearPlayerState(player);
            CpuReservations.release(player);
            return;
        }
        // Abnormal deaths, and any death with the hyperdimensional pigmee, are cancelled at 1 HP.
        // Pending data and the countdown are left as they were.
        event.setCanceled(true);
        player.setHealth(1.0F);
        if (hyperPigmeeGuard) {
            notifyHyperPigmeeSave(player, tick);
        } else {
            notifyAbnormalSave(player, tick);
        }

        LOGGER.info("[{}] {} died ({}; normalPath={}, hyper pigmee={}); saved with 1 HP",
            "brirotro", player.getName().getString(), describeDamageType(event.getSource()),
            throughNormalDamagePath, hyperPigmeeGuard);
    }

    /**
     * Compares the stored tick with the current game time exactly, so a hit one tick earlier does
     * not count.
     */
    private static boolean normalDamagePathThisTick(ServerPlayer player, long now) {
        Long lastHit = LAST_INCOMING_DAMAGE_TICK.get(player.getUUID());
        return lastHit != null && lastHit == now;
    }

    /**
     * A holder with no registry key is never the laser.
     */
    private static boolean isChaosGuardianLaser(DamageSource source) {
        return source.typeHolder().unwrapKey()
            .map(key -> key.equals(DE_GUARDIAN_LASER))
            .orElse(false);
    }

    private static String describeDamageType(DamageSource source) {
        return source.typeHolder().unwrapKey()
            .map(key -> key.location().toString())
            .orElse("unknown");
    }

    /**
     * Repeated saves within 20 ticks, such as at ticks 100 and 115, show the message and play the
     * sound only once. The cooldown is shared with notifyHyperPigmeeSave.
     */
    private static void notifyAbnormalSave(ServerPlayer player, long tick) {
        Long lastNotice = ABNORMAL_SAVE_NOTIFY_TICK.get(player.getUUID());
        if (lastNotice != null && tick - lastNotice < ABNORMAL_SAVE_NOTIFY_COOLDOWN_TICKS) {
            return;
        }
        ABNORMAL_SAVE_NOTIFY_TICK.put(player.getUUID(), tick);

        sendChatLine(player, "message.brirotro.abnormal_death_saved", ChatFormatting.YELLOW);
        playSound(player, SoundEvents.TOTEM_USE);
    }

    private static void notifyHyperPigmeeSave(ServerPlayer player, long tick) {
        Long last = ABNORMAL_SAVE_NOTIFY_TICK.get(player.getUUID());
        if (last != null && tick - last < ABNORMAL_SAVE_NOTIFY_COOLDOWN_TICKS) return;
        ABNORMAL_SAVE_NOTIFY_TICK.put(player.getUUID(), tick);

        sendChatLine(player, "message.brirotro.hyper_pigmee_save", ChatFormatting.YELLOW);
        playSound(player, SoundEvents.TOTEM_USE);
    }

    /** Pays the defense upkeep and refreshes radiation protection before the player ticks. */
    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        // Upkeep is paid in the pre phase, so defensePowered reads a mask paid for the current
        // tick for the rest of that tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        tickDefenseUpkeep(player);
        // Called for its side effect of refreshing or clearing the radiation compat state every
        // tick; the result is ignored.
        isRadiationProtected(player, false);
    }

    /** Whether the terminal's radiation shielding protects this player; {@code enhancedExposure} goes to the Mekanism compat. */
    public static boolean isRadiationProtected(LivingEntity entity, boolean enhancedExposure) {
        // Only living server players with the mekanism mod loaded can be shielded; every other
        // entity reports false.
        if (!(entity instanceof ServerPlayer player) || !player.isAlive() || !ModList.get().isLoaded("mekanism")) {
            return false;
        }
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        // Losing the terminal or the shielding card clears the compat state, so protection does
        // not linger.
        if (terminal.isEmpty() || !TerminalLimits.hasRadiationShielding(terminal)) {
            MekanismRadiationCompat.clear(player);
            return false;
        }
        return MekanismRadiationCompat.protect(
            player, terminal, terminalHeat(player, terminal), enhancedExposure);
    }

    /**
     * Each upgrade present pays the same per-tick upkeep in a fixed order: flame, projectile,
     * explosion, fall, dark. When FE runs short, the earlier ones stay powered and the later ones
     * lose their bit. The mask is replaced every tick, so an empty terminal yields 0 and switches
     * them all off.
     */
    private static void tickDefenseUpkeep(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        int mask = 0;
        if (!terminal.isEmpty()) {
            TerminalEnergy battery = new TerminalEnergy(terminal, terminalHeat(player, terminal));
            int baseUpkeep = defenseUpkeepPerTick(player);
            if (TerminalLimits.hasFlameUpgrade(terminal) && battery.spend(baseUpkeep)) mask |= POWER_FLAME;
            if (TerminalLimits.hasProjectileUpgrade(terminal) && battery.spend(baseUpkeep)) mask |= POWER_PROJECTILE;
            if (TerminalLimits.hasExplosionUpgrade(terminal) && battery.spend(baseUpkeep)) mask |= POWER_EXPLOSION;
            if (TerminalLimits.hasLaodaUpgrade(terminal) && battery.spend(baseUpkeep)) mask |= POWER_FALL;
            if (TerminalLimits.hasDarkUpgrade(terminal) && battery.spend(baseUpkeep)) mask |= POWER_DARK;
            // Frost protection has no upkeep.
            if (TerminalLimits.hasFrostUpgrade(terminal)) mask |= POWER_FROST;
        }
        DEFENSE_UPKEEP.put(player.getUUID(), mask);
    }

    /** Upkeep per powered upgrade: 204 FE/t, plus 1 FE on 16 of every 20 ticks. */
    private static int defenseUpkeepPerTick(ServerPlayer player) {
        return defenseUpkeepPerTick(player.level().getGameTime());
    }

    /**
     * Worked example: gameTime 35 gives cycleTick 15 and 205 FE, while gameTime 36 gives 16 and
     * 204 FE. Over one 20-tick cycle that is 16*205 + 4*204 = 4096 FE per upgrade. floorMod keeps
     * negative times in the range 0 to 19.
     */
    static int defenseUpkeepPerTick(long gameTime) {
        long cycleTick = Math.floorMod(gameTime, 20L);
        return 204 + (cycleTick < 16L ? 1 : 0);
    }

    /**
     * Reads the mask from the latest tickDefenseUpkeep; a player with no entry has nothing
     * powered.
     */
    private static boolean defensePowered(ServerPlayer player, int flag) {
        return (DEFENSE_UPKEEP.getOrDefault(player.getUUID(), 0) & flag) != 0;
    }

    /**
     * Post-tick sync. It applies the fire, freeze and dark effects, publishes the pigmee and HUD
     * attachments, and runs the energy cards. The HUD and intervention attachments are written
     * only when their value changed.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Both the fire ticks and the shared burning flag are cleared, so the player neither burns
        // nor shows flames.
        if (isFlameProtected(player)) {
            if (player.getRemainingFireTicks() > 0) {
                player.clearFire();
            }
            player.setSharedFlagOnFire(false);
        }
        // Frozen ticks are reset, so freezing never builds up while protected.
        if (player.getTicksFrozen() > 0 && isFrostProtected(player)) {
            player.setTicksFrozen(0);
        }
        boolean darkVisionActive = isDarkProtected(player);
        player.setData(BriroTro.DARK_VISION_ACTIVE, darkVisionActive);
        if (darkVisionActive) {
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(MobEffects.BLINDNESS);
        }
        player.setData(BriroTro.PIGMEE_ON_HEAD, pigmeeOnHead(player));
        player.setData(BriroTro.HYPER_PIGMEE_ON_HEAD, hasHyperPigmee(player));
        tickPigmeeReunion(player);
        tickEnergyEffectCards(player);

        SolvingHudState hudState = SolvingHudState.IDLE;
        if (player.isAlive() && getPendingBytes(player) > 0) {
            ShieldStatus status = getShieldStatus(player);
            // The HUD shows solving only with non-zero capacity and co-processors. Pending is
            // shown as at least 1, so a pool under one memory byte still reads as active.
            if (getPendingBytes(player) > 0 && status.capacity() > 0 && status.coProcessors() != 0) {
                hudState = new SolvingHudState(
                    Math.max(1, status.pending()), status.capacity(), status.countdownTicks(),
                    Math.max(0L, terminalHeat(player, findBoundTerminal(player))));
            }
        }
        // The attachment is written only on change, which skips identical writes.
        if (!hudState.equals(player.getData(BriroTro.SOLVING_HUD))) {
            player.setData(BriroTro.SOLVING_HUD, hudState);
        }
        // A dead player's ready range is forced to 0.
        int readyRange = player.isAlive() ? RealityInterventionHandler.readyRange(player) : 0;
        boolean ready = readyRange > 0;
        if (ready != player.getData(BriroTro.REALITY_INTERVENTION_READY)) {
            player.setData(BriroTro.REALITY_INTERVENTION_READY, ready);
        }
        if (readyRange != player.getData(BriroTro.REALITY_INTERVENTION_RANGE)) {
            player.setData(BriroTro.REALITY_INTERVENTION_RANGE, readyRange);
        }
        RealityInterventionHandler.syncMarkers(player);
    }

    /** The dark upgrade keeps blindness and darkness from being applied at all. */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        // Blocks the effects at application time, while onPlayerTick strips any already present.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isDarkProtected(player)) {
            return;
        }
        MobEffectInstance instance = event.getEffectInstance();
        if (instance.getEffect().is(MobEffects.DARKNESS) || instance.getEffect().is(MobEffects.BLINDNESS)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * The countdown starts at FORCE_SETTLE_INTERVAL_TICKS and is multiplied only when the
     * multiplier exceeds 1 and the terminal pays EXTENSION_FE_PER_COUNTDOWN. A paid multiplier of
     * 3 gives 480 ticks; unpaid, it stays 160. Remaining and full length are both set, and the
     * extension budget resets to 0.
     */
    private static int beginCountdown(ServerPlayer player, TerminalLimits limits) {
        int countdown = FORCE_SETTLE_INTERVAL_TICKS;
        if (limits.forceSettleMultiplier > 1) {
            ItemStack terminal = findBoundTerminal(player);
            TerminalEnergy battery = terminal.isEmpty() ? null : new TerminalEnergy(terminal, terminalHeat(player, terminal));
            if (battery != null && battery.spend(TerminalLimits.EXTENSION_FE_PER_COUNTDOWN)) {
                countdown *= limits.forceSettleMultiplier;
            }
        }
        COUNTDOWN.put(player.getUUID(), countdown);
        COUNTDOWN_FULL.put(player.getUUID(), countdown);
        COUNTDOWN_EXTENSION_USED.put(player.getUUID(), 0);
        return countdown;
    }

    /**
     * Without a running countdown, this starts one. Otherwise it adds at most
     * DAMAGE_COUNTDOWN_EXTENSION_TICKS, never past the remaining extension budget nor above the
     * full length. Full 160 with 155 remaining and 0 used adds 5, reaching 160; 100 remaining with
     * 75 used adds 5 and exhausts the 80-tick budget.
     */
    private static void extendCountdownOnAbsorption(ServerPlayer player, TerminalLimits limits) {
        UUID id = player.getUUID();
        Integer remaining = COUNTDOWN.get(id);
        int full = COUNTDOWN_FULL.getOrDefault(id, 0);
        if (remaining == null || full <= 0) {
            beginCountdown(player, limits);
            return;
        }
        int used = COUNTDOWN_EXTENSION_USED.getOrDefault(id, 0);
        int budget = Math.max(0, DAMAGE_COUNTDOWN_MAX_EXTENSION_TICKS - used);
        int current = Math.max(0, remaining);
        int add = Math.min(Math.min(DAMAGE_COUNTDOWN_EXTENSION_TICKS, budget),
            Math.max(0, full - current));
        if (add > 0) {
            COUNTDOWN.put(id, current + add);
            COUNTDOWN_EXTENSION_USED.put(id, used + add);
        }
    }

    private static void clearCountdown(ServerPlayer player) {
        COUNTDOWN.remove(player.getUUID());
        COUNTDOWN_FULL.remove(player.getUUID());
        COUNTDOWN_EXTENSION_USED.remove(player.getUUID());
    }

    /** Budget coverage in damage points: the co-processor count, capped at 8 times the maximum health. */
    private static int budgetAbsorption(ServerPlayer player, int parallel) {
        // With 20 max health the cap is 160 points, so 200 co-processors cover 160 and 50 cover
        // 50. The cast floors a fractional cap.
        float cap = Math.max(0.0F, player.getMaxHealth()) * BUDGET_HEALTH_MULTIPLIER;
        return (int) Math.min(parallel, cap);
    }

    private static int damagePointsForCost(float incomingDamage) {
        // Rounds up to whole points and clamps: 4.1 damage costs 5 points, and zero or negative
        // damage costs 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0.0F, incomingDamage)));
    }

    /** Pays the FE for the budget coverage and returns the points actually covered. */
    private static int paidBudgetAbsorption(ServerPlayer player, ItemStack terminal, int parallel, float incomingDamage) {
        int available = Math.min(budgetAbsorption(player, parallel), damagePointsForCost(incomingDamage));
        return spendDamageAbsorption(player, terminal, available, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT);
    }

    /** Budget coverage the terminal could currently pay for, without spending any FE. */
    private static int affordableBudgetAbsorption(ServerPlayer player, ItemStack terminal, int parallel, float incomingDamage) {
        int available = Math.min(budgetAbsorption(player, parallel), damagePointsForCost(incomingDamage));
        return affordableDamageAbsorption(player, terminal, available, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT);
    }

    /**
     * Pays for whole points only. The wanted FE is clamped to int, the battery reports how much of
     * it is affordable, and that amount is floored to whole points before paying. At a
     * hypothetical 100 FE per point, asking for 5 points with 250 affordable pays 200 FE and
     * returns 2. A failed spend returns 0.
     */
    private static int spendDamageAbsorption(ServerPlayer player, ItemStack terminal, int desiredPoints, int fePerPoint) {
        if (terminal.isEmpty() || desiredPoints <= 0 || fePerPoint <= 0) {
            return 0;
        }
        TerminalEnergy battery = new TerminalEnergy(terminal, terminalHeat(player, terminal));
        int desired = (int) Math.min(Integer.MAX_VALUE, (long) desiredPoints * fePerPoint);
        int affordable = battery.maxAffordable(desired);
        int points = affordable / fePerPoint;
        if (points <= 0) {
            return 0;
        }
        int pay = (int) Math.min(Integer.MAX_VALUE, (long) points * fePerPoint);
        return battery.spend(pay) ? points : 0;
    }

    /**
     * Same arithmetic as spendDamageAbsorption but without spending, for previews.
     */
    private static int affordableDamageAbsorption(ServerPlayer player, ItemStack terminal, int desiredPoints, int fePerPoint) {
        if (terminal.isEmpty() || desiredPoints <= 0 || fePerPoint <= 0) {
            return 0;
        }
        TerminalEnergy battery = new TerminalEnergy(terminal, terminalHeat(player, terminal));
        int desired = (int) Math.min(Integer.MAX_VALUE, (long) desiredPoints * fePerPoint);
        return battery.maxAffordable(desired) / fePerPoint;
    }

    /**
     * Like affordableDamageAbsorption, but the battery first sets alreadySpentFe aside, so two
     * previews in a row do not count the same FE twice.
     */
    private static int affordableDamageAbsorptionAfter(ServerPlayer player, ItemStack terminal, int desiredPoints,
            int fePerPoint, int alreadySpentFe) {
        if (terminal.isEmpty() || desiredPoints <= 0 || fePerPoint <= 0) return 0;
        TerminalEnergy battery = new TerminalEnergy(terminal, terminalHeat(player, terminal));
        int desired = (int) Math.min(Integer.MAX_VALUE, (long) desiredPoints * fePerPoint);
        return battery.maxAffordableAfter(alreadySpentFe, desired) / fePerPoint;
    }

    /**
     * FE cost of a number of points. Negative counts count as 0, and the product is clamped to
     * int.
     */
    private static int damageAbsorptionCost(int points) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, points) * (long) TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT);
    }

    /**
     * Charges INTERCEPT_DEATH_FE_PERCENT of the battery's capacity, computed in long. If that
     * cannot be paid, it takes the INTERCEPT_DEATH_FALLBACK_PERCENT spend instead. Any non-empty
     * terminal returns true, so callers apply the save whichever spend happened.
     */
    private static boolean spendInterceptDeathSave(ServerPlayer player, ItemStack terminal) {
        if (terminal.isEmpty()) {
            return false;
        }
        TerminalEnergy battery = new TerminalEnergy(terminal, terminalHeat(player, terminal));
        int cost = (int) (battery.getMaxEnergyStored() * (long) TerminalLimits.INTERCEPT_DEATH_FE_PERCENT / 100L);
        if (cost > 0 && !battery.spend(cost)) {
            battery.spendRemainingPercent(TerminalLimits.INTERCEPT_DEATH_FALLBACK_PERCENT);
        }
        return true;
    }

    /** Digital upgrade: every fourth solve pays 1% of the battery to clear 1% of the pending data, at most 10 times per 20 ticks. */
    private static int applyDigitalSolve(ServerPlayer player, ItemStack terminal, TerminalEnergy battery,
            int pendingBase, long gameTime) {
        // Counts solving ticks toward DIGITAL_SOLVE_INTERVAL inside a 20-tick trigger window. A
        // window starting at 100 stays open through 119 and restarts at 120; it also restarts if
        // game time went backwards. At the interval the counter returns to 0 whether or not the
        // trigger then fires.
        UUID id = player.getUUID();
        // Without the upgrade, or with an empty pool, only the solve counter is reset.
        if (!(TerminalLimits.hasDigitalUpgrade(terminal) && pendingBase > 0)) {
            resetDigitalSolves(id);
            return pendingBase;
        }

        DigitalSolveState state = DIGITAL_SOLVE.getOrDefault(id, new DigitalSolveState(0, gameTime, 0));
        boolean newWindow = gameTime < state.windowStart()
            || gameTime - state.windowStart() >= 20L;
        long windowStart = newWindow ? gameTime : state.windowStart();
        int triggers = newWindow ? 0 : state.triggers();
        int solves = state.solves() + 1;
        if (solves < TerminalLimits.DIGITAL_SOLVE_INTERVAL) {
            DIGITAL_SOLVE.put(id, new DigitalSolveState(solves, windowStart, triggers));
            return pendingBase;
        }

        solves = 0;
        // At the per-window trigger limit, the counted solves are used up without clearing
        // anything.
        if (triggers >= TerminalLimits.DIGITAL_MAX_TRIGGERS_PER_SECOND) {
            DIGITAL_SOLVE.put(id, new DigitalSolveState(solves, windowStart, triggers));
            return pendingBase;
        }
        // Cost is a percentage of battery capacity, at least 1 FE. A failed payment also discards
        // the counted solves.
        int cost = Math.max(1, battery.getMaxEnergyStored() * TerminalLimits.DIGITAL_FE_PERCENT / 100);
        if (!battery.spend(cost)) {
            DIGITAL_SOLVE.put(id, new DigitalSolveState(solves, windowStart, triggers));
            return pendingBase;
        }

        // At least one byte is cleared: 50 pending at 1 percent rounds to 0 and is raised to 1.
        // The result is written through setPendingBytes, so the intervention share and heat load
        // follow it.
        int cleared = Math.max(1, pendingBase * TerminalLimits.DIGITAL_CLEAR_PERCENT / 100);
        int updatedPending = Math.max(0, pendingBase - cleared);
        triggers++;
        DIGITAL_SOLVE.put(id, new DigitalSolveState(solves, windowStart, triggers));
        setPendingBytes(player, updatedPending);
        LOGGER.debug("[{}] {} digital upgrade cleared {}B of {}B pending data", "brirotro",
            player.getName().getString(), cleared, pendingBase);
        return updatedPending;
    }

    /**
     * Only the solve counter is zeroed. The window and its trigger count survive, so clearing
     * state cannot reopen the per-window limit early.
     */
    private static void resetDigitalSolves(UUID id) {
        DigitalSolveState state = DIGITAL_SOLVE.get(id);
        if (state != null && state.solves() != 0) {
            DIGITAL_SOLVE.put(id, new DigitalSolveState(0, state.windowStart(), state.triggers()));
        }
    }

    /** Elapsed solving ticks since the countdown started. */
    private static int solvingTicks(ServerPlayer player, int fullCountdown) {
        // Elapsed is fullCountdown minus remaining, clamped at zero; it is 0 when no countdown is
        // stored.
        Integer remaining = COUNTDOWN.get(player.getUUID());
        // Full 160 with 120 remaining gives 40 elapsed ticks.
        return remaining == null ? 0 : Math.max(0, fullCountdown - remaining);
    }

    /** Consumes one tick of forced settlement and returns the remaining time. */
    private static int tickCountdown(ServerPlayer player, int fullCountdown) {
        Integer remaining = COUNTDOWN.get(player.getUUID());
        // With no stored entry the full length is used, so the first tick yields fullCountdown
        // minus 1.
        int left = (remaining == null ? fullCountdown : remaining) - 1;
        COUNTDOWN.put(player.getUUID(), left);
        return left;
    }

    /** Points left after the budget coverage is removed. */
    private static int afterBudget(int points, int budgetAbsorbed) {
        // Examples: 7 points with 3 covered leaves 4; 3 points with 5 covered leaves 0; with no
        // coverage the points come back unchanged.
        return budgetAbsorbed > 0 ? Math.max(0, points - Math.min(points, budgetAbsorbed)) : points;
    }

    /**
     * Shortly before settlement: if the coming settlement would be lethal, a 1% roll cuts the unsolved data to a
     * tenth.
     */
    private static void tryPigmeeRescue(ServerPlayer player, int pendingBase, TerminalLimits limits,
            ItemStack terminal, int parallel) {
        // Under one whole point of pending data nothing would be settled, so there is nothing to
        // rescue.
        int pendingPoints = pendingBase / TerminalLimits.BASE_BYTES_PER_DAMAGE;
        if (pendingPoints <= 0) {
            return;
        }
        // This preview repeats the forceSettle arithmetic with affordability checks that spend
        // no FE. The budget preview subtracts the FE already set aside for interception.
        int settlePoints = Math.max(1, pendingPoints * limits.forceSettlePercent / 100);
        int interceptPreview = limits.interceptionUpgrade
            ? affordableDamageAbsorption(player, terminal, settlePoints / 2, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT) : 0;
        int preview = settlePoints - interceptPreview;
        int budgetPreview = limits.budgetUpgrade
            ? affordableDamageAbsorptionAfter(player, terminal,
                Math.min(budgetAbsorption(player, parallel), preview),
                TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT, damageAbsorptionCost(interceptPreview)) : 0;
        int damage = afterBudget(preview, budgetPreview);
        if (damage <= 0) {
            return; // nothing would be settled.
        }
        // Lethal means the previewed damage is at least the current health and no interception
        // save is left to cap it.
        boolean wouldKill = damage >= player.getHealth()
            && (!limits.interceptionUpgrade || !hasInterceptSaveLeft(player));
        if (!wouldKill) {
            return; // settlement damage would not be fatal.
        }
        // The roll succeeds when nextInt(100) is below PIGMEE_RESCUE_PERCENT; a failed roll is
        // only logged.
        if (player.getRandom().nextInt(100) >= TerminalLimits.PIGMEE_RESCUE_PERCENT) {
            LOGGER.info("[{}] {} pigmee rescue roll failed ({}% chance; would have settled {} damage)",
                "brirotro", player.getName().getString(),
                TerminalLimits.PIGMEE_RESCUE_PERCENT, damage);
            return;
        }

        // The pool is divided by PIGMEE_RESCUE_DIVISOR with integer division, so a small pool can
        // drop to 0, which setPendingBytes treats as empty.
        int rescuedBase = pendingBase / TerminalLimits.PIGMEE_RESCUE_DIVISOR;
        setPendingBytes(player, rescuedBase);
        // Rescue does not extend the countdown.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(0, PIGMEE_HINT_TICKS, 0));
        player.connection.send(new ClientboundSetTitleTextPacket(
            Component.translatable("message.brirotro.pigmee_rescue").withStyle(ChatFormatting.GREEN)));
        LOGGER.info("[{}] {} pigmee rescue triggered: unsolved data {}B -> {}B (that round would have settled {} damage)",
            "brirotro", player.getName().getString(), pendingBase, rescuedBase, damage);
    }

    /**
     * At settlement: if the settlement would be lethal, the pigmee is sacrificed instead. The player is left at
     * 1 HP with Resistance V, the pending data is cleared and the pigmee card is consumed.
     */
    private static boolean tryPigmeeSacrifice(ServerPlayer player, ItemStack terminal, int pendingBase,
                                              TerminalLimits limits, int parallel) {
        // Predict the settlement damage the same way forced settlement computes it, so the pigmee is only
        // sacrificed for a lethal settlement.
        int pendingPoints = pendingBase / TerminalLimits.BASE_BYTES_PER_DAMAGE;
        // The same preview as tryPigmeeRescue, with the same lethal test, so a sacrifice happens
        // only when forceSettle would kill.
        if (pendingPoints <= 0) return false;
        int settlePoints = Math.max(1, pendingPoints * limits.forceSettlePercent / 100);
        int interceptPreview = limits.interceptionUpgrade
            ? affordableDamageAbsorption(player, terminal, settlePoints / 2, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT) : 0;
        int preview = settlePoints - interceptPreview;
        int budgetPreview = limits.budgetUpgrade
            ? affordableDamageAbsorptionAfter(player, terminal,
                Math.min(budgetAbsorption(player, parallel), preview),
                TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT, damageAbsorptionCost(interceptPreview)) : 0;
        int damage = afterBudget(preview, budgetPreview);
        if (damage <= 0) return false;
        // The same lethal test as the rescue, so the card is consumed only for a settlement that
        // would kill.
        boolean wouldKill = damage >= player.getHealth()
            && (!limits.interceptionUpgrade || !hasInterceptSaveLeft(player));
        if (!wouldKill) return false;

        // Bring the player down to 1 HP, then grant Resistance V.
        float damageToOneHp = Math.max(0.0F, player.getHealth() - 1.0F);
        // The damage is applied with FORCE_SETTLING set, so the shield handlers let it through.
        // The finally block removes the mark even if hurt throws.
        if (damageToOneHp > 0.0F) {
            FORCE_SETTLING.add(player.getUUID());
            try {
                player.hurt(player.damageSources().magic(), damageToOneHp);
            } finally {
                FORCE_SETTLING.remove(player.getUUID());
            }
        }
        // Health is forced to 1 afterwards whatever hurt did, for example when the hit was blocked
        // by invulnerability.
        player.setHealth(1.0F);
        // Clearing state drops the whole pool and countdown, so the lethal settlement never
        // happens; the caller skips forceSettle on true.
        clearPlayerState(player);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
            PIGMEE_RESISTANCE_TICKS, PIGMEE_RESISTANCE_AMPLIFIER));

        playSound(player, SoundEvents.PIG_DEATH);
        sendChatLine(player, "message.brirotro.pigmee_farewell", ChatFormatting.YELLOW);
        consumePigmeeFromBay(terminal);
        // Stored in the persisted player tag, so tickPigmeeReunion can later see that a sacrifice
        // happened.
        setPigmeeFlag(player, PIGMEE_SACRIFICED_KEY, true);
        LOGGER.info("[{}] {} was saved from a lethal force-settle ({} damage) by sacrificing the pigmee",
            "brirotro", player.getName().getString(), damage);
        return true;
    }

    /** Removes the pigmee cards from the terminal's upgrade bay. */
    private static void consumePigmeeFromBay(ItemStack terminal) {
        // Every slot holding a pigmee card is emptied, not only the first, and the cards are
        // written back only when something changed.
        List<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
        boolean changed = false;
        for (int i = 0; i < cards.size(); i++) {
            if (TerminalLimits.isPigmeeFumo(cards.get(i))) {
                cards.set(i, ItemStack.EMPTY);
                changed = true;
            }
        }
        if (changed) {
            BriroTro.writeUpgradeCards(terminal, cards);
        }
    }

    /**
     * Forced settlement: settles the configured percentage of the pending damage on the player, after
     * interception and budget coverage.
     */
    private static void forceSettle(ServerPlayer player, int pendingBase, TerminalLimits limits, int parallel) {
        boolean intercept = limits.interceptionUpgrade;
        ItemStack terminal = findBoundTerminal(player);
        int budgetAbsorbed = 0;
        int forcedBase;
        int damage;
        // Less than one whole point of pending bytes is dropped with no damage, because forcedBase
        // takes the whole pool.
        int pendingPoints = pendingBase / TerminalLimits.BASE_BYTES_PER_DAMAGE;
        if (pendingPoints <= 0) {
            forcedBase = pendingBase;
            damage = 0;
        } else {
            // The full settlePoints worth of bytes leaves the pool even when interception or
            // budget pays for part of it. Unlike the pigmee previews, the FE is really spent here.
            int settlePoints = Math.max(1, pendingPoints * limits.forceSettlePercent / 100);
            forcedBase = settlePoints * TerminalLimits.BASE_BYTES_PER_DAMAGE;
            int intercepted = intercept
                ? spendDamageAbsorption(player, terminal, settlePoints / 2, TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT) : 0;
            int afterIntercept = settlePoints - intercepted;
            if (limits.budgetUpgrade) {
                budgetAbsorbed = paidBudgetAbsorption(player, terminal, parallel, afterIntercept);
            }
            damage = afterBudget(afterIntercept, budgetAbsorbed);
        }
        int remainingBase = pendingBase - forcedBase;
        // The budget covered everything: no damage is applied.
        boolean budgetFull = budgetAbsorbed > 0 && damage <= 0;
        setPendingBytes(player, remainingBase);
        float apply = damage;
        // The cap keeps health at 1: at 6 health, 10 damage becomes 5, and at 0.5 health it
        // becomes 0. A save is used up only when the cap is below the damage.
        if (intercept && hasInterceptSaveLeft(player)) {
            // A lethal settlement spends an interception save to keep the player at 1 HP.
            float cap = Math.max(0.0F, Math.min(apply, player.getHealth() - 1.0F));
            if (cap < damage && spendInterceptDeathSave(player, terminal)) {
                apply = cap;
                announceOverkillInterception(player);
            }
        }
        boolean applied = false;
        // hurt can return false, for instance during invulnerability. applied records the result
        // for the budget message below.
        if (apply > 0.0F) {
            FORCE_SETTLING.add(player.getUUID());
            try {
                applied = player.hurt(player.damageSources().magic(), apply);
            } finally {
                FORCE_SETTLING.remove(player.getUUID());
            }
        }
        // Restart the countdown while data remains.
        if (remainingBase > 0 && player.isAlive()) {
            beginCountdown(player, limits);
        } else {
            clearCountdown(player);
        }
        if (budgetFull) {
            player.displayClientMessage(
                Component.translatable("message.brirotro.budget_perfect")
                    .withStyle(ChatFormatting.GREEN), true);
            // No damage was applied; still show the hurt indication.
            if (!applied) {
                player.indicateDamage(0.0, 0.0);
            }
        } else if (damage > 0) {
            player.displayClientMessage(
                Component.translatable("message.brirotro.force_settle", damage)
                    .withStyle(ChatFormatting.RED), true);
        }
        LOGGER.info("[{}] {} force-settled {} damage (applied={}, budgeted={}), {}B still solving",
            "brirotro", player.getName().getString(), (int) apply, applied, budgetAbsorbed,
            remainingBase);
    }

    /** Clears all per-player shield state. */
    static void clearPlayerState(ServerPlayer player) {
        // Called whenever the pool empties, on death and on reservation failure. The heat state is
        // told this player has zero load, so the shared CPU state drops the player's share at
        // once.
        UUID id = player.getUUID();
        resetDigitalSolves(id);
        RealityInterventionHandler.clear(id);
        // The intervention HUD attachment is reset with the handler state, so the client stops
        // showing targets.
        player.setData(BriroTro.REALITY_INTERVENTION_TARGETS,
            RealityInterventionHudState.EMPTY);
        PENDING.remove(id);
        clearCountdown(player);
        FORCE_SETTLING.remove(id);
        INTERCEPT_SAVES_USED.remove(id);
        OMNI_UPLOADS.remove(id);
        CpuReservations.idle(player);
        ItemStack terminal = findBoundTerminal(player);
        SolvingHeat state = heatState(player, terminal);
        if (state != null) {
            state.observe(id, 0, 0);
            state.refreshLoad();
        }
        LAST_INCOMING_DAMAGE_TICK.remove(id);
    }

    /** Temporary parallel bonus from omni uploads. */
    static int omniParallelBonus(ServerPlayer player, TerminalLimits limits, CpuAccess cpu) {
        // Both omni bonuses read the stored upload count, so they grow with uploads and vanish
        // when clearPlayerState removes it.
        if (!limits.omniUpgrade || cpu == null) {
            return 0;
        }
        return TerminalLimits.omniParallelGrowthBonus(limits.effectiveParallelWithBonus(cpu.threads),
            OMNI_UPLOADS.getOrDefault(player.getUUID(), 0), false);
    }

    /**
     * Differs from the usable value only by the last flag passed to omniParallelGrowthBonus;
     * getShieldStatus uses this one for display.
     */
    private static int displayedParallel(ServerPlayer player, TerminalLimits limits, CpuAccess cpu) {
        int localBase = limits.effectiveParallelWithBonus(cpu.threads);
        int localBonus = limits.omniUpgrade ? TerminalLimits.omniParallelGrowthBonus(
            localBase, OMNI_UPLOADS.getOrDefault(player.getUUID(), 0), true) : 0;
        return localBase + localBonus;
    }

    /** Co-processors usable for absorption, including the omni bonus. */
    static int usableParallel(ServerPlayer player, TerminalLimits limits, CpuAccess cpu) {
        // The sum is made in long and clamped, so a large base plus bonus does not wrap to a
        // negative count.
        return (int) Math.min(Integer.MAX_VALUE, (long) limits.effectiveParallelWithBonus(cpu.threads)
            + omniParallelBonus(player, limits, cpu));
    }

    static long omniStorageBonus(ServerPlayer player, TerminalLimits limits, CpuAccess cpu) {
        if (!limits.omniUpgrade || cpu == null) {
            return 0L;
        }
        // Storage compounds once per upload, each step adding current /
        // OMNI_STORAGE_BONUS_DIVISOR. With a divisor of 4, base 1000 and 2 uploads go 1000 to 1250
        // to 1562, a bonus of 562. On long overflow the bonus is pinned at Long.MAX_VALUE minus
        // base.
        int uploads = Math.min(TerminalLimits.OMNI_MAX_UPLOADS,
            OMNI_UPLOADS.getOrDefault(player.getUUID(), 0));
        if (uploads <= 0) return 0L;
        long base = limits.effectiveStorageWithBonus(cpu.storageBytes);
        if (base <= 0L) return 0L;
        long current = base;
        for (int i = 0; i < uploads; i++) {
            long before = current;
            current += current / TerminalLimits.OMNI_STORAGE_BONUS_DIVISOR;
            if (current < before) return Long.MAX_VALUE - base; // overflowed.
        }
        return current - base;
    }

    /**
     * Returns the new consecutive count after adding one.
     */
    private static int bumpCpuGoneTicks(UUID id) {
        return CPU_GONE_TICKS.merge(id, 1, Integer::sum);
    }

    /** Looks in the offhand first, then the Curios slots, then the main inventory. */
    static ItemStack findBoundTerminal(ServerPlayer player) {
        // The offhand wins over Curios, which wins over the main inventory, including the hotbar.
        // The first stack passing isBoundTerminal is returned.
        Inventory inventory = player.getInventory();
        ItemStack stack = inventory.offhand.getFirst();
        if (isBoundTerminal(player, stack)) {
            return stack;
        }
        stack = findEquippedTerminal(player);
        if (isBoundTerminal(player, stack)) {
            return stack;
        }
        for (ItemStack candidate : inventory.items) {
            if (isBoundTerminal(player, candidate)) {
                return candidate;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns the bound terminal only while its CPU reservation holds. It returns empty during
     * failure handling and for the rest of any tick in which a reservation failed.
     * RESERVATION_CHECKING makes a nested call for the same player return empty instead of
     * recursing, and the finally block always removes that mark.
     */
    static ItemStack findEffectiveTerminal(ServerPlayer player, boolean deferredTaskExists) {
        UUID id = player.getUUID();
        if (RESERVATION_FAILED.contains(id) || cpuReservationFailedThisTick(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack terminal = findBoundTerminal(player);
        if (!RESERVATION_CHECKING.add(id)) {
            return ItemStack.EMPTY;
        }
        try {
            CpuBinding binding = terminal.isEmpty() ? null : terminal.get(BriroTro.BINDING.get());
            CpuAccess cpu = binding == null ? null : liveCpu(player, binding);
            // deferredTaskExists is widened to true whenever the pool holds data.
            if (CpuReservations.ensure(player, terminal, cpu, deferredTaskExists || getPendingBytes(player) > 0)) {
                return terminal;
            }
            failCpuReservation(player);
            return ItemStack.EMPTY;
        } finally {
            RESERVATION_CHECKING.remove(id);
        }
    }

    /**
     * Handles a lost reservation once; a nested call while the first runs returns at once. The
     * failure tick, in overworld time, is recorded only when data or a terminal was involved,
     * which makes cpuReservationFailedThisTick true for the rest of the tick. Effects refresh
     * while RESERVATION_FAILED is set, so their lookups see no terminal. Pending data is then
     * settled as fractional damage and the state cleared.
     */
    static void failCpuReservation(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!RESERVATION_FAILED.add(id)) {
            return;
        }
        try {
            CpuReservations.release(player);
            int pending = getPendingBytes(player);
            if (pending > 0 || !findBoundTerminal(player).isEmpty()) {
                RESERVATION_FAILED_TICK.put(player, player.getServer().overworld().getGameTime());
            }
            tickEnergyEffectCards(player);
            player.setData(BriroTro.DARK_VISION_ACTIVE, isDarkProtected(player));
            player.setData(BriroTro.PIGMEE_ON_HEAD, false);
            player.setData(BriroTro.HYPER_PIGMEE_ON_HEAD, false);
            if (pending > 0) {
                player.displayClientMessage(Component.translatable(
                    "message.brirotro.cpu_reservation_failed")
                    .withStyle(ChatFormatting.RED), true);
                settlePendingDamage(player, false);
            }
            clearPlayerState(player);
        } finally {
            RESERVATION_FAILED.remove(id);
        }
    }

    /**
     * Compares with the overworld clock, the same one failCpuReservation records; a player with no
     * entry never matches.
     */
    static boolean cpuReservationFailedThisTick(ServerPlayer player) {
        return Objects.equals(RESERVATION_FAILED_TICK.get(player), player.getServer().overworld().getGameTime());
    }

    /** Terminal in the Curios slots, if Curios is loaded. */
    static ItemStack findEquippedTerminal(ServerPlayer player) {
        return BriroTro.HAS_CURIOS ? CuriosCompat.findEquippedTerminal(player) : ItemStack.EMPTY;
    }

    private static boolean isBoundTerminal(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !stack.is(BriroTro.DEFENSE_TERMINAL.get())) {
            return false;
        }
        return TerminalBindingState.activeOrClear(player, stack) != null;
    }

    /**
     * An unloaded position returns null without reading the block entity.
     */
    private static CpuAccess rawCpu(ServerPlayer player, CpuBinding binding) {
        ServerLevel level = player.getServer().getLevel(binding.dimension());
        if (level == null || !level.isLoaded(binding.pos())) {
            return null;
        }
        return CpuAccess.of(level.getBlockEntity(binding.pos()), false);
    }

    private static boolean isChunkLoaded(ServerPlayer player, CpuBinding binding) {
        ServerLevel level = player.getServer().getLevel(binding.dimension());
        return level != null && level.isLoaded(binding.pos());
    }

    /** Returns the CPU only when the bound target is loaded, intact, formed, and active. */
    static CpuAccess liveCpu(ServerPlayer player, CpuBinding binding) {
        CpuAccess cpu = rawCpu(player, binding);
        // Unlike rawCpu, an inactive CPU is rejected here too. The server tick uses rawCpu to tell
        // an idle CPU from a gone one.
        if (cpu == null || cpu.destroyed || !cpu.formed || !cpu.active) {
            return null;
        }
        return cpu;
    }

    /**
     * Each protection check needs the card on the effective terminal and this tick's paid bit; the
     * frost bit is set without any FE.
     */
    private static boolean isFlameProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasFlameUpgrade(terminal) && defensePowered(player, POWER_FLAME);
    }

    private static boolean isFrostProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasFrostUpgrade(terminal) && defensePowered(player, POWER_FROST);
    }

    private static boolean isProjectileProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasProjectileUpgrade(terminal) && defensePowered(player, POWER_PROJECTILE);
    }

    private static boolean isExplosionProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasExplosionUpgrade(terminal)
            && defensePowered(player, POWER_EXPLOSION);
    }

    private static boolean isFallProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasLaodaUpgrade(terminal) && defensePowered(player, POWER_FALL);
    }

    /** Pigmee state follows the current effective terminal. */
    private static boolean pigmeeOnHead(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        // Follows the effective terminal, so a failed reservation or missing terminal hides the
        // pigmee.
        return !terminal.isEmpty() && TerminalLimits.hasPigmeeFumo(terminal);
    }

    private static boolean hasHyperPigmee(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        return !terminal.isEmpty() && TerminalLimits.hasHyperPigmeeFumo(terminal);
    }

    /** Shows a reunion line when a hyperdimensional pigmee is first carried after a pigmee was sacrificed. */
    private static void tickPigmeeReunion(ServerPlayer player) {
        // Once the reunion flag is set, the carrying check is skipped.
        if (pigmeeFlag(player, PIGMEE_REUNION_KEY)) return;
        if (!carriesHyperPigmee(player)) return;

        // The reunion flag is set on the first carry whether or not a sacrifice ever happened. The
        // line shows at most once per player, and never if the hyperdimensional pigmee came first.
        setPigmeeFlag(player, PIGMEE_REUNION_KEY, true);
        if (!pigmeeFlag(player, PIGMEE_SACRIFICED_KEY)) return;

        sendChatLine(player, "message.brirotro.pigmee_reunion", ChatFormatting.LIGHT_PURPLE);
        LOGGER.info("[{}] {} obtained a hyperdimensional pigmee after sacrificing one (reunion line shown)",
            "brirotro", player.getName().getString());
    }

    private static boolean carriesHyperPigmee(ServerPlayer player) {
        // Only the main inventory and offhand are scanned, not the Curios slots.
        return hasHyperPigmeeIn(player.getInventory().items) || hasHyperPigmeeIn(player.getInventory().offhand);
    }

    /**
     * Matches a loose hyperdimensional pigmee card, or any defense terminal holding one, bound or
     * not.
     */
    private static boolean hasHyperPigmeeIn(List<ItemStack> slots) {
        for (ItemStack stack : slots) {
            if (TerminalLimits.isHyperPigmeeFumo(stack)) {
                return true;
            }
            if (stack.is(BriroTro.DEFENSE_TERMINAL.get())
                && TerminalLimits.hasHyperPigmeeFumo(stack)) {
                return true;
            }
        }
        return false;
    }

    // The pigmee flags are stored in the PlayerPersisted tag.
    private static boolean pigmeeFlag(ServerPlayer player, String key) {
        return persistedTag(player).getBoolean(key);
    }

    private static void setPigmeeFlag(ServerPlayer player, String key, boolean value) {
        persistedTag(player).putBoolean(key, value);
    }

    private static CompoundTag persistedTag(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing or differently typed entry is replaced with a new compound.
        if (data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            return data.getCompound("PlayerPersisted");
        }
        CompoundTag tag = new CompoundTag();
        data.put("PlayerPersisted", tag);
        return tag;
    }

    /** FE-powered dark upgrade protection, smoothed by the effect grace state. */
    private static boolean isDarkProtected(ServerPlayer player) {
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        boolean powered = !terminal.isEmpty() && TerminalLimits.hasDarkUpgrade(terminal)
            && defensePowered(player, POWER_DARK);
        return effectWithGrace(player, terminal, powered, DARK_EFFECT_GRACE);
    }

    /**
     * Checks by identity whether the stack this grace last remembered is still in the offhand, the
     * Curios slot or the main inventory. It then hands the current terminal, the powered flag and
     * that result to TerminalEffectGrace.update along with overworld time.
     */
    private static boolean effectWithGrace(ServerPlayer player, ItemStack terminal, boolean powered,
            Map<ServerPlayer, TerminalEffectGrace> graces) {
        TerminalEffectGrace grace = graces.computeIfAbsent(player, ignored -> new TerminalEffectGrace());
        boolean contained = false;
        if (grace.source() instanceof ItemStack remembered && !remembered.isEmpty()) {
            contained = player.getInventory().offhand.getFirst() == remembered
                || findEquippedTerminal(player) == remembered;
            if (!contained) {
                for (ItemStack stored : player.getInventory().items) {
                    if (stored == remembered) {
                        contained = true;
                        break;
                    }
                }
            }
        }
        return grace.update(terminal.isEmpty() ? null : terminal, powered, contained,
            player.getServer().overworld().getGameTime());
    }

    /**
     * Catches projectile entities whose damage source lacks the projectile tag, by the direct
     * entity's class.
     */
    private static boolean isKnownProjectileEntity(DamageSource source) {
        Entity direct = source.getDirectEntity();
        return direct instanceof AbstractArrow
            || direct instanceof FireworkRocketEntity
            || direct instanceof Snowball
            || direct instanceof ThrownEgg
            || direct instanceof WitherSkull
            || direct instanceof WindCharge;
    }

    private static boolean isMagmaCubeAttack(DamageSource source) {
        // Matches the cube as either the causing or the direct entity.
        return source.getEntity() instanceof MagmaCube || source.getDirectEntity() instanceof MagmaCube;
    }

    static int getPendingBytes(ServerPlayer player) {
        return PENDING.getOrDefault(player.getUUID(), 0);
    }

    /**
     * The single write path for the pool. The intervention share is trimmed to the new total
     * first. Zero or less removes the entry and idles the reservation. The heat state then
     * receives the new load, or zero load when the pool is empty or the CPU is not live.
     */
    static void setPendingBytes(ServerPlayer player, int baseBytes) {
        RealityInterventionHandler.trimToPending(player, Math.max(0, baseBytes));
        if (baseBytes <= 0) PENDING.remove(player.getUUID());
        else PENDING.put(player.getUUID(), baseBytes);
        if (baseBytes <= 0) CpuReservations.idle(player);
        ItemStack terminal = findBoundTerminal(player);
        SolvingHeat heat = heatState(player, terminal);
        if (heat != null) {
            CpuAccess cpu = baseBytes <= 0 ? null : liveCpu(player, terminal.get(BriroTro.BINDING.get()));
            if (cpu == null) heat.observe(player.getUUID(), 0, 0);
            else observeHeatLoad(player, heat, TerminalLimits.of(terminal), cpu, baseBytes);
            heat.refreshLoad();
        }
    }

    /**
     * Adds intervention bytes without any capacity check and treats them like an upload: heat is
     * notified and the countdown is extended or started, as absorption does.
     */
    static void addRealityInterventionToPool(ServerPlayer player, ItemStack terminal,
                                             TerminalLimits limits, int baseBytes) {
        if (baseBytes <= 0) return;
        setPendingBytes(player, getPendingBytes(player) + baseBytes);
        SolvingHeat heat = heatState(player, terminal);
        if (heat != null) heat.uploaded(limits.omniUpgrade);
        extendCountdownOnAbsorption(player, limits);
    }

    static int settlePendingDamage(ServerPlayer player, boolean intercept) {
        return settlePendingDamage(player, findBoundTerminal(player), intercept);
    }

    /**
     * Empties the pool and countdown before any damage, so nested events see no pending data.
     * Normally only whole points apply, so 2.5 points of bytes deal 2. During a reservation
     * failure the exact 2.5 is applied instead. Returns the applied damage truncated to int.
     */
    static int settlePendingDamage(ServerPlayer player, ItemStack terminal, boolean intercept) {
        int pendingBase = getPendingBytes(player);
        setPendingBytes(player, 0);
        clearCountdown(player);
        CpuReservations.idle(player);
        boolean reservationFailed = RESERVATION_FAILED.contains(player.getUUID());
        int pendingPoints = pendingBase / TerminalLimits.BASE_BYTES_PER_DAMAGE;
        float damage = reservationFailed
            ? pendingBase / (float) TerminalLimits.BASE_BYTES_PER_DAMAGE : pendingPoints;

        // Interception pays FE to cancel half of the whole points.
        if (intercept) {
            // Interception pays FE for half of the whole points, rounded down, and takes them off
            // the damage.
            int covered = spendDamageAbsorption(player, terminal, pendingPoints / 2,
                TerminalLimits.DAMAGE_ABSORB_FE_PER_POINT);
            damage = Math.max(0.0F, damage - covered);
        }
        if (damage <= 0.0F) {
            return 0;
        }

        if (intercept && hasInterceptSaveLeft(player)) {
            // A lethal settlement spends an interception save to keep the player at 1 HP.
            float cap = Math.max(0.0F, Math.min(damage, player.getHealth() - 1.0F));
            if (cap < damage && spendInterceptDeathSave(player, terminal)) {
                damage = cap;
                announceOverkillInterception(player);
            }
        }
        if (damage <= 0.0F) {
            return 0;
        }
        FORCE_SETTLING.add(player.getUUID());
        // After a reservation failure the damage bypasses vanilla invulnerability so it always lands.
        int invulnerableTime = player.invulnerableTime;
        try {
            if (reservationFailed) {
                player.invulnerableTime = 0;
            }
            player.hurt(player.damageSources().magic(), damage);
        } finally {
            if (reservationFailed) {
                // The larger of the saved and the new invulnerability time is kept, so this hit
                // cannot shorten an earlier invulnerability window.
                player.invulnerableTime = Math.max(invulnerableTime, player.invulnerableTime);
            }
            FORCE_SETTLING.remove(player.getUUID());
        }
        LOGGER.info("[{}] {} settled {} pending damage on the player", "brirotro",
            player.getName().getString(), (int) damage);
        return (int) damage;
    }

    /** Records an interception save and notifies the player; the last save breaks the shield. */
    private static void announceOverkillInterception(ServerPlayer player) {
        // Saves are counted per state lifetime. The first two play the totem sound; the third also
        // shows the exhausted line, plays the block sound and queues the break sound.
        // clearPlayerState resets the count.
        int used = INTERCEPT_SAVES_USED.merge(player.getUUID(), 1, Integer::sum);
        sendChatLine(player, "message.brirotro.overkill_intercepted", ChatFormatting.YELLOW);
        if (used < MAX_INTERCEPT_SAVES) {
            playSound(player, SoundEvents.TOTEM_USE);
        } else {
            // Last save: shield-block sound now, shield-break sound a few ticks later.
            sendChatLine(player, "message.brirotro.interception_exhausted", ChatFormatting.RED);
            playSound(player, SoundEvents.SHIELD_BLOCK);
            PENDING_SHIELD_BREAK.put(player.getUUID(), SHIELD_BREAK_DELAY_TICKS);
        }
    }

    /** Whether the player still has an interception save left. */
    private static boolean hasInterceptSaveLeft(ServerPlayer player) {
        return INTERCEPT_SAVES_USED.getOrDefault(player.getUUID(), 0) < MAX_INTERCEPT_SAVES;
    }

    private static void guardLethalOverflow(ServerPlayer player, LivingDamageEvent.Pre event,
            ItemStack terminal, boolean interceptionAllowed) {
        // Caps lethal damage left after absorption so the player keeps at least 1 HP.
        if (!interceptionAllowed || !hasInterceptSaveLeft(player)) {
            return;
        }
        float overflow = event.getNewDamage();
        if (overflow <= 0.0F) {
            return;
        }
        // At 6 health, 10 damage becomes 5 and leaves 1 HP; at 0.5 health the cap is 0 and the
        // whole hit is absorbed. No save is spent when the hit is not lethal.
        float cap = Math.max(0.0F, Math.min(overflow, player.getHealth() - 1.0F));
        if (cap >= overflow) {
            return;
        }
        if (!spendInterceptDeathSave(player, terminal)) {
            return;
        }
        announceOverkillInterception(player);
        if (cap <= 0.0F) {
            event.setNewDamage(0.0F);
        } else {
            event.setNewDamage(cap);
        }
        LOGGER.info("[{}] {} terminal overflow of {} damage intercepted down to {} (keep at least 1 HP)",
            "brirotro", player.getName().getString(), overflow, cap);
    }

    private static void sendChatLine(ServerPlayer player, String langKey, ChatFormatting color) {
        player.displayClientMessage(Component.translatable(langKey).withStyle(color), false);
    }

    private static void playSound(ServerPlayer player, SoundEvent sound) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Counts down to the delayed shield-break sound. */
    private static void tickPendingShieldBreak(ServerPlayer player) {
        // The value starts at SHIELD_BREAK_DELAY_TICKS and drops 5, 4, 3, 2, 1, 0 on successive
        // server ticks. The sound plays on the sixth tick after the save, and then the entry is
        // removed.
        Integer ticks = PENDING_SHIELD_BREAK.get(player.getUUID());
        if (ticks == null) {
            return;
        }
        if (ticks <= 0) {
            PENDING_SHIELD_BREAK.remove(player.getUUID());
            playSound(player, SoundEvents.SHIELD_BREAK);
        } else {
            PENDING_SHIELD_BREAK.put(player.getUUID(), ticks - 1);
        }
    }

    /**
     * One map per server, so separate servers in one process never share heat.
     */
    private static Map<HeatedCpu, SolvingHeat> heatStates(MinecraftServer server) {
        return CPU_HEAT.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    /**
     * This form looks up the CPU itself. Both forms return null without an active binding.
     */
    private static SolvingHeat heatState(ServerPlayer player, ItemStack terminal) {
        CpuBinding binding = terminal.isEmpty() ? null : terminal.get(BriroTro.BINDING.get());
        if (binding == null || !TerminalBindingState.isActive(player, binding)) return null;
        return heatState(player, terminal, rawCpu(player, binding));
    }

    private static SolvingHeat heatState(ServerPlayer player, ItemStack terminal, CpuAccess cpu) {
        CpuBinding binding = terminal.isEmpty() ? null : terminal.get(BriroTro.BINDING.get());
        if (binding == null || !TerminalBindingState.isActive(player, binding)) return null;
        // The position is copied with immutable, so a mutable BlockPos cannot change the map key
        // later.
        HeatedCpu heatedCpu = new HeatedCpu(binding.dimension(), binding.pos().immutable());
        Map<HeatedCpu, SolvingHeat> states = heatStates(player.getServer());
        SolvingHeat state = states.computeIfAbsent(heatedCpu, ignored -> new SolvingHeat());
        // CPUs reporting the same cluster object share one heat state. The first state registered
        // for a cluster wins. A different per-position state is folded into it with retainHeat and
        // replaced in the position map, so later calls at that position return the shared state.
        if (cpu != null && cpu.cluster != null) {
            Map<Object, SolvingHeat> clusterStates =
                CPU_HEAT_CLUSTERS.computeIfAbsent(player.getServer(), ignored -> new WeakHashMap<>());
            SolvingHeat existing = clusterStates.putIfAbsent(cpu.cluster, state);
            if (existing != null && existing != state) {
                existing.retainHeat(state);
                states.put(heatedCpu, existing);
                state = existing;
            }
        }
        return state;
    }

    /**
     * No active binding reads as zero heat.
     */
    static long terminalHeat(ServerPlayer player, ItemStack terminal) {
        SolvingHeat state = heatState(player, terminal);
        return state == null ? 0L : state.heat();
    }

    /**
     * Load is reported in memory bytes, the pool divided by baseBytesPerMemoryByte, against a
     * capacity clamped to int.
     */
    private static void observeHeatLoad(ServerPlayer player, SolvingHeat state, TerminalLimits limits, CpuAccess cpu, int rawPending) {
        long storage = limits.effectiveStorageWithBonus(cpu.storageBytes)
            + omniStorageBonus(player, limits, cpu);
        int capacity = (int) Math.min(Integer.MAX_VALUE, storage);
        state.observe(player.getUUID(), rawPending / limits.baseBytesPerMemoryByte(), capacity);
    }

    /**
     * Rebuilds heat observations from every player with a bound terminal, then ticks each distinct
     * state once with the cooling its terminals provide. Terminals whose CPU is bound but not live
     * still contribute cards; only live ones report load or pay cooling.
     */
    private static void tickCpuHeat(MinecraftServer server) {
        Map<HeatedCpu, SolvingHeat> states = heatStates(server);
        Map<SolvingHeat, List<CoolingSource>> terminalsByCpu = new HashMap<>();
        // A state can be shared by several CPUs; reset each distinct object once before this tick's terminals
        // are counted.
        states.values().stream().distinct().forEach(SolvingHeat::resetObservations);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack terminal = findBoundTerminal(player);
            CpuBinding binding = terminal.isEmpty() ? null : terminal.get(BriroTro.BINDING.get());
            if (binding == null) continue;
            CpuAccess cpu = liveCpu(player, binding);
            SolvingHeat state = heatState(player, terminal, cpu);
            if (state != null) {
                terminalsByCpu.computeIfAbsent(state, ignored -> new ArrayList<>())
                    .add(new CoolingSource(player, terminal, cpu != null));
            }
            if (cpu == null || state == null) continue;
            TerminalLimits limits = TerminalLimits.of(terminal);
            observeHeatLoad(player, state, limits, cpu, getPendingBytes(player));
        }

        states.values().stream().distinct().forEach(state -> {
            List<CoolingSource> sources = terminalsByCpu.getOrDefault(state, List.of());
            boolean hasSnowCard = sources.stream().anyMatch(source -> TerminalLimits.hasSnowBlock(source.terminal()));
            CoolingChoice paidCooling = payCoolingUpgrade(sources);
            boolean frostCard = paidCooling != null && paidCooling.frost();
            // The stop heat limit is SNOW_HEAT_LIMIT with a snow card or 10 without, plus the
            // frost bonus when frost cooling was paid.
            state.setStopHeatLimit((hasSnowCard ? TerminalLimits.SNOW_HEAT_LIMIT : 10)
                + (frostCard ? TerminalLimits.FROST_HEAT_LIMIT_BONUS : 0));
            state.setFrostOverheat(frostCard);
            state.setSlowHeat(TerminalLimits.solveSlowHeat(frostCard));
            boolean water = sources.stream().anyMatch(source -> TerminalLimits.hasCoolingWater(source.terminal()));
            // Paid frost cooling comes first, then paid plain cooling; without either, cooling water speeds
            // up cooling.
            int rate = paidCooling != null
                ? (frostCard ? TerminalLimits.frostRatePercent()
                    : TerminalLimits.coolingRatePercent())
                : water ? 132 : 100;
            // The extra cooling steps below run only on ticks where this call returns true.
            boolean heatPointCooled = state.tick(rate);
            if (heatPointCooled) {
                if (frostCard) {
                    state.coolExtra(TerminalLimits.coolingExtraHeat());
                    state.coolPercent(TerminalLimits.frostExtraCoolingPercent());
                } else if (paidCooling == null) {
                    for (CoolingSource source : sources) {
                        int cooled = TerminalLimits.consumeCoolingIce(source.terminal());
                        if (cooled > 0) {
                            state.coolExtra(cooled);
                            break;
                        }
                    }
                } else if (paidCooling.battery().spend(TerminalLimits.coolingEventFe())) {
                    state.coolExtra(TerminalLimits.coolingExtraHeat());
                }
            }

            // The overheat stop applies only with a snow card and no paid cooling; otherwise any
            // stop is cleared.
            if (!hasSnowCard || paidCooling != null) {
                state.clearOverheatStop();
                return;
            }
            // When the stop triggers, one snow block from the first terminal that has one adds
            // SNOW_EXTRA_COOLING.
            if (state.handleOverheatStop()) {
                for (CoolingSource source : sources) {
                    if (TerminalLimits.consumeSnowBlock(source.terminal())) {
                        state.coolExtra(TerminalLimits.SNOW_EXTRA_COOLING);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Frost comes first: every active terminal with the frost upgrade is tried, then plain cooling
     * upgrades. The first battery that pays decides, so at most one terminal pays per state per
     * tick; null means no paid cooling.
     */
    private static CoolingChoice payCoolingUpgrade(List<CoolingSource> sources) {
        for (CoolingSource source : sources) {
            if (!source.active() || !TerminalLimits.hasFrostUpgrade(source.terminal())) continue;
            TerminalEnergy battery = new TerminalEnergy(source.terminal(), terminalHeat(source.player(), source.terminal()));
            if (battery.spend(TerminalLimits.frostTickFe())) return new CoolingChoice(battery, true);
        }
        int cost = TerminalLimits.coolingTickFe();
        for (CoolingSource source : sources) {
            if (!source.active() || !TerminalLimits.hasCoolingUpgrade(source.terminal())) continue;
            TerminalEnergy battery = new TerminalEnergy(source.terminal(), terminalHeat(source.player(), source.terminal()));
            if (battery.spend(cost)) return new CoolingChoice(battery, false);
        }
        return null;
    }

    /** Snapshot of the player's shield status from the effective terminal and its bound CPU. */
    static ShieldStatus getShieldStatus(ServerPlayer player) {
        // An unusable terminal or a binding owned by someone else reports all zeros.
        ItemStack terminal = findEffectiveTerminal(player, getPendingBytes(player) > 0);
        if (terminal.isEmpty()) {
            return new ShieldStatus(0, 0, 0, 0, 0, 0);
        }
        CpuBinding binding = terminal.get(BriroTro.BINDING.get());
        if (binding == null || !binding.owner().equals(player.getUUID())) {
            return new ShieldStatus(0, 0, 0, 0, 0, 0);
        }

        TerminalLimits limits = TerminalLimits.of(terminal);
        int pendingBase = getPendingBytes(player);
        // Pending is shown in memory bytes, so a remainder below one memory byte reads 0 here.
        int pendingView = pendingBase / limits.baseBytesPerMemoryByte();
        // The countdown shows only while data is pending; a leftover entry is ignored.
        int countdownTicks = pendingBase > 0 ? COUNTDOWN.getOrDefault(player.getUUID(), 0) : 0;
        int capacity = 0;
        int coProcessors = 0;
        int lostCoProcessors = 0;
        int lostStorage = 0;
        CpuAccess cpu = liveCpu(player, binding);
        if (cpu != null) {
            long capacityBase = limits.effectiveStorageWithBonus(cpu.storageBytes)
                + omniStorageBonus(player, limits, cpu);
            // The shown count uses the display form of the omni bonus, which may differ from what
            // absorption uses.
            long parallel = displayedParallel(player, limits, cpu);
            capacity = (int) Math.min(Integer.MAX_VALUE, capacityBase);
            coProcessors = (int) Math.min(Integer.MAX_VALUE, parallel);
            long effectiveParallel = limits.effectiveParallel(cpu.threads);
            long effectiveStorage = limits.effectiveStorage(cpu.storageBytes);
            // Clamp at zero so an effective value above the raw one never shows as a loss.
            lostCoProcessors = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, cpu.threads - effectiveParallel));
            lostStorage = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, cpu.storageBytes - effectiveStorage));
            // Infinite parallel replaces the count with the INFINITE_PARALLEL marker and reports
            // no loss.
            if (limits.infiniteParallel()) {
                coProcessors = TerminalLimits.INFINITE_PARALLEL;
                lostCoProcessors = 0;
            }
        }
        return new ShieldStatus(pendingView, capacity, coProcessors, countdownTicks, lostCoProcessors, lostStorage);
    }

    /** Protection-status snapshot. */
    public record ShieldStatus(int pending, int capacity, int coProcessors, int countdownTicks,
            int lostParallel, int lostStorage) {
    }
}
