/*
 * Turns the upgrade items stored on a terminal stack into numeric limits and flags for
 * parallelism, storage, solving, energy and cooling. Static predicates classify single item
 * stacks, and slotCap gives how many of each kind a slot may hold. Static has/count helpers
 * re-read the stored card list through BriroTro.readUpgradeCards on every call and total matching
 * items up to a cap. of() condenses those counts into an immutable snapshot. Its instance methods
 * then map raw parallel and storage values through the soft cap, the overload bonus and the pigmee
 * cost, and on to a per-interval solve amount. consumeSnowBlock and consumeCoolingIce are the only
 * methods that write the card list back.
 */
package com.brirotro.brirotro;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Instances can only be built through of(), because the constructor is private, and every field is
 * final. A snapshot therefore keeps the card counts it saw when it was built.
 */
final class TerminalLimits {
    /**
     * Lossless parallel with no eco computation cards. Each speed card doubles it through
     * power(CARD_MULTIPLIER, speed).
     */
    static final int BASE_PARALLEL = 8;
    /**
     * Lossless storage before capacity cards, 65536 bytes. of() swaps in MEGA_BASE_STORAGE_BYTES
     * when the mega data upgrade is present.
     */
    static final int BASE_STORAGE_BYTES = 64 * 1024;
    /**
     * softCap adds the part of a raw value above the lossless amount at this fraction, rounded
     * with Math.round.
     */
    static final double OVERFLOW_FACTOR = 0.5D;                    // soft-cap.
    /**
     * Hard cap as a multiple of the lossless value when no overload upgrade is installed.
     */
    static final int CAP_MULTIPLIER = 2;

    static final int CARD_SLOT_LIMIT = 4;
    static final int COMPUTATION_SLOT_LIMIT = 1;
    static final int FE_COMPUTATION_SLOT_LIMIT = 1;
    static final int FE_COMPUTATION_SOLVE_PERCENT = 180;
    static final int FE_COMPUTATION_ENERGY_MULTIPLIER = 80;

    static final int FE_COMPUTATION_SOLVED_HEAT_PERCENT = 180;
    static final int FE_COMPUTATION_CAPACITY_MULTIPLIER = 8;
    /**
     * Base for every power() call. Speed, capacity, computation, extension and data counts each
     * double their value per item.
     */
    static final int CARD_MULTIPLIER = 2;
    /**
     * bytesPerDamagePoint divides this by 2^dataCards. DATA_SLOT_LIMIT is 1, so the result is 8192
     * or 4096.
     */
    static final int BASE_BYTES_PER_DAMAGE = 8 * 1024;
    static final int DATA_SLOT_LIMIT = 1;

    static final int FLAME_SLOT_LIMIT = 1;
    static final int PROJECTILE_SLOT_LIMIT = 1;
    static final int COOLING_SLOT_LIMIT = 1;
    static final int COOLING_RATE_PERCENT = 200;
    static final int COOLING_RATE_ECO_PERCENT = 300;

    static final int COOLING_EXTRA_HEAT = 4;
    static final int COOLING_TICK_FE = 4 * 1024;
    static final int COOLING_EVENT_FE = 40 * 1024;
    static final int SNOW_HEAT_LIMIT = 20;
    static final int SNOW_BLOCK_LIMIT = 64;
    static final int SNOW_EXTRA_COOLING = 4;
    static final int FROST_SLOT_LIMIT = 1;

    static final int FROST_RATE_PERCENT = 200;
    static final int FROST_RATE_ECO_PERCENT = 300;
    static final int FROST_EXTRA_COOLING_PERCENT = 50;
    static final int FROST_HEAT_LIMIT_BONUS = 16;
    static final int FROST_OVERHEAT_SOLVE_PERCENT = 50;

    static final int FROST_SOLVE_HEAT_PERCENT = 50;
    static final int FROST_TICK_FE = 64 * 1024;
    static final int SOLVE_SLOW_HEAT = 5;
    static final int FROST_SLOW_HEAT = 10;
    static final int DIGITAL_SLOT_LIMIT = 1;
    static final int DIGITAL_SOLVE_INTERVAL = 4;

    static final int DIGITAL_CLEAR_PERCENT = 1;
    static final int DIGITAL_MAX_TRIGGERS_PER_SECOND = 10;

    static final int DIGITAL_FE_PERCENT = 1;
    static final int EXPLOSION_SLOT_LIMIT = 1;
    static final int DARK_SLOT_LIMIT = 1;
    static final int LAODA_SLOT_LIMIT = 1;
    /**
     * Items from other namespaces are resolved through the item registry when a check runs. If the
     * id is not registered, the card checks return false and the counts return 0.
     */
    private static final ResourceLocation PIGMEE_FUMO_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "pigmee_fumo");

    static final int PIGMEE_SLOT_LIMIT = 1;

    /**
     * Subtracted from effective parallel when a pigmee fumo is installed, and only when the value
     * is larger than this cost.
     */
    static final int PIGMEE_PARALLEL_COST = 1;
    /**
     * Byte cost taken from effective storage in the same way as the parallel cost.
     */
    static final int PIGMEE_STORAGE_COST_BYTES = 1024;

    static final int PIGMEE_RESCUE_PERCENT = 1;
    static final int PIGMEE_RESCUE_DIVISOR = 10;
    private static final ResourceLocation HYPER_PIGMEE_FUMO_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "hyperdimensional_pigmee_fumo");

    static final int HYPER_PIGMEE_SLOT_LIMIT = 1;
    static final int BUDGET_SLOT_LIMIT = 1;
    static final int INTERCEPTION_SLOT_LIMIT = 1;

    static final int EXTENSION_SLOT_LIMIT = 1;
    static final int EXTENSION_MULTIPLIER = 2;

    static final int SETTLEMENT_SLOT_LIMIT = 1;

    static final int BASE_FORCE_SETTLE_PERCENT = 50;
    static final int SETTLEMENT_FORCE_SETTLE_PERCENT = 25;
    static final int PURIFICATION_SLOT_LIMIT = 1;
    static final int MEGA_DATA_SLOT_LIMIT = 1;

    static final int MEGA_BASE_STORAGE_BYTES = 256 * 1024;
    static final int ECO_COMPUTATION_SLOT_LIMIT = 8;

    static final int ECO_FIRST_CARD_PARALLEL_BONUS = 64;

    static final int ECO_STEP_NUMERATOR = 3;               // 1.5 = 3 / 2, applied per card above the first
    static final int ECO_STEP_DENOMINATOR = 2;
    static final int ECO_MAX_CARDS = 8;                   // at this count the terminal solves everything
    /** Sentinel parallel value standing for unlimited parallelism. */
    public static final int INFINITE_PARALLEL = -1;

    static final int OVERLOAD_SLOT_LIMIT = 1;
    static final int OVERLOAD_CAP_MULTIPLIER = 4;
    static final int OVERLOAD_BONUS_PERCENT = 4;
    /**
     * Purification thresholds in solving ticks. From 80 ticks the solve amount is ×3/2, and from
     * 160 ticks it is ×9/4.
     */
    static final int PURITY_STAGE1_TICKS = 80;
    static final int PURITY_STAGE2_TICKS = 160;

    private static final ResourceLocation SPEED_CARD_ID = ResourceLocation.fromNamespaceAndPath("ae2", "speed_card");
    private static final ResourceLocation CAPACITY_CARD_ID = ResourceLocation.fromNamespaceAndPath("ae2", "capacity_card");
    private static final ResourceLocation ENERGY_CARD_ID = ResourceLocation.fromNamespaceAndPath("ae2", "energy_card");
    private static final ResourceLocation GREATER_ENERGY_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("megacells", "greater_energy_card");
    private static final ResourceLocation MEK_ENERGY_ID = ResourceLocation.fromNamespaceAndPath("mekanism", "upgrade_energy");
    private static final ResourceLocation MEK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("mekanism", "upgrade_speed");
    private static final ResourceLocation MEK_RADIATION_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "module_radiation_shielding_unit");

    /**
     * Used both as the per-slot cap for the energy and speed upgrades and as the count cap in
     * mekanismEnergyCards and mekanismSpeedCards.
     */
    static final int MEK_UPGRADE_LIMIT = 8;
    static final int MEK_ENERGY_PERCENT = 4;
    static final int MEK_SPEED_PERCENT = 4;
    static final int MEK_SPEED_ENERGY_PERCENT = 16;
    static final int RADIATION_IDLE_FE_PER_TICK = 1024;
    static final int RADIATION_EXPOSED_FE_PER_TICK = 100 * 1024;
    static final int RADIATION_CLEANSE_FE_PERCENT = 50;
    static final int ENERGY_CARD_LIMIT = 4;
    static final int GREATER_ENERGY_CARD_LIMIT = 1;
    private static final ResourceLocation INDUCTION_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("appflux", "induction_card");
    private static final ResourceLocation HP_BUFFER_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("advanced_ae", "hp_buffer_card");

    static final int HP_BUFFER_SLOT_LIMIT = 1;
    static final float HP_BUFFER_MAX_HEALTH_BONUS = 20.0F;
    static final int HP_BUFFER_FE_PER_TICK = 20 * 1024;
    private static final ResourceLocation EVASION_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("advanced_ae", "evasion_card");

    static final int EVASION_SLOT_LIMIT = 1;
    static final int EVASION_PERCENT = 30;
    static final int EVASION_FE_COST = 64 * 1024;
    private static final ResourceLocation WATER_BREATHING_MODULE_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "module_water_breathing");

    static final int WATER_BREATHING_SLOT_LIMIT = 1;

    static final int WATER_BREATHING_FE_PER_TICK = 1024;

    static final int DEFENSE_FE_PER_SECOND = 4 * 1024;
    static final int DAMAGE_ABSORB_FE_PER_POINT = 1024;

    static final int INTERCEPT_DEATH_FE_PERCENT = 50;
    static final int INTERCEPT_DEATH_FALLBACK_PERCENT = 90;

    static final int EXTENSION_FE_PER_COUNTDOWN = 8 * 1024;
    private static final ResourceLocation ENERGY_MODULE_T3_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "energy_module_t3");

    static final int ENERGY_MODULE_T3_SLOT_LIMIT = 1;
    static final int ENERGY_MODULE_T3_MULTIPLIER = 64;

    private static final ResourceLocation OVERCLOCK_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("jdte", "overclock_upgrade");

    static final int OVERCLOCK_SLOT_LIMIT = 1;
    private static final ResourceLocation METEOR_OVERCLOCK_CARD_ID =
            ResourceLocation.fromNamespaceAndPath("ae2cs", "overload_card");

    static final int METEOR_OVERCLOCK_SLOT_LIMIT = 4;

    static final int METEOR_OVERCLOCK_PARALLEL_PER_CARD = 64;
    static final int OMNI_SLOT_LIMIT = 1;
    static final int REALITY_INTERVENTION_SLOT_LIMIT = 1;
    static final int INTERFERENCE_RANGE_SLOT_LIMIT = 1;
    static final int INTERFERENCE_CONTAGION_SLOT_LIMIT = 64;

    static final int INTERFERENCE_CONTAGION_SOLVE_PERCENT_PER_TARGET = 10;
    static final int INVISIBILITY_SLOT_LIMIT = 1;
    static final int ROLL_UPGRADE_SLOT_LIMIT = 1;

    static final int OPTICAL_INVISIBILITY_FE_PER_TICK = 1024;
    static final int NOSLOW_SLOT_LIMIT = 1;
    static final int NOSLOW_FE_PER_TICK = 1024;

    static final int OMNI_STORAGE_CLEAR_PERCENT = 8;
    static final int OMNI_MAX_UPLOADS = 8;
    static final int OMNI_STORAGE_BONUS_PERCENT = 10;

    static final int OMNI_STORAGE_BONUS_DIVISOR = 10;

    /**
     * Computes base × (1.1^n − 1) exactly with integers, where n is uploads capped at
     * OMNI_MAX_UPLOADS. A base or upload count of zero or below yields no bonus. The display flag
     * rounds any fractional remainder up, so a UI never shows less than the truncated server
     * value.
     */
    static int omniParallelGrowthBonus(int base, int uploads, boolean display) {
        if (base <= 0 || uploads <= 0) {
            return 0;
        }
        // Capping at 8 keeps 11^8 = 214358881 as the largest numerator. Multiplied by any positive
        // int base, that still fits in a long.
        int steps = Math.min(OMNI_MAX_UPLOADS, uploads);
        long numerator = 1L;
        long denominator = 1L;
        for (int i = 0; i < steps; i++) {
            // After n rounds numerator/denominator equals 11^n/10^n. Example: uploads 2 gives
            // 121/100.
            numerator *= OMNI_STORAGE_BONUS_DIVISOR + 1L;
            denominator *= OMNI_STORAGE_BONUS_DIVISOR;
        }
        // Example: base 100 and uploads 1 gives scaledBonus 100 × (11 − 10) = 100 and bonus 100/10
        // = 10. Base 7 gives 7/10 = 0 on the server, but 1 when display is true.
        long scaledBonus = base * (numerator - denominator);
        long bonus = scaledBonus / denominator;
        if (display && scaledBonus % denominator != 0) {
            bonus++;
        }
        // Clamping to Integer.MAX_VALUE − base lets callers add the bonus to base without leaving
        // the int range.
        return (int) Math.min(Integer.MAX_VALUE - base, bonus);
    }

    /**
     * Lossless values come straight from of(). The max values are derived in the constructor as
     * lossless × 2, or × 4 with overload.
     */
    final int losslessParallel;
    final int losslessStorageBytes;
    final int maxParallel;
    final int maxStorageBytes;

    /**
     * 2^computation, and COMPUTATION_SLOT_LIMIT is 1, so this is 1 or 2. solveBytesPerInterval
     * multiplies the parallel sum by it.
     */
    final int solveMultiplier;
    /**
     * Data upgrade count, 0 or 1, used as the exponent in bytesPerDamagePoint and
     * baseBytesPerMemoryByte.
     */
    final int dataCards;
    final boolean budgetUpgrade;
    final boolean interceptionUpgrade;

    /**
     * 2^extension with extension capped at 1, so 1 or 2.
     */
    final int forceSettleMultiplier;
    /**
     * 25 with the settlement upgrade, otherwise 50.
     */
    final int forceSettlePercent;
    final boolean purificationUpgrade;
    final boolean overclockUpgrade;
    final boolean megaDataUpgrade;

    /**
     * Eco computation count capped at 8. Reaching ECO_MAX_CARDS switches the snapshot to infinite
     * parallel.
     */
    final int ecoComputationCards;
    final boolean overloadUpgrade;
    final boolean omniUpgrade;
    final boolean pigmeeFumo;

    /**
     * Only of() calls this. The cap fields are computed here from the lossless values, so both cap
     * fields follow whatever lossless values are passed in.
     */
    private TerminalLimits(int losslessParallel, int losslessStorageBytes, int solveMultiplier,
                           int dataCards, boolean budgetUpgrade, boolean interceptionUpgrade,
                           int forceSettleMultiplier, int forceSettlePercent,
                           boolean purificationUpgrade, boolean overclockUpgrade, boolean megaDataUpgrade,
                           int ecoComputationCards, boolean overloadUpgrade, boolean omniUpgrade,
                           boolean pigmeeFumo) {
        this.losslessParallel = losslessParallel;
        this.losslessStorageBytes = losslessStorageBytes;
        this.solveMultiplier = solveMultiplier;
        this.dataCards = dataCards;
        this.budgetUpgrade = budgetUpgrade;
        this.interceptionUpgrade = interceptionUpgrade;
        this.forceSettleMultiplier = forceSettleMultiplier;
        this.forceSettlePercent = forceSettlePercent;
        this.purificationUpgrade = purificationUpgrade;
        this.overclockUpgrade = overclockUpgrade;
        this.megaDataUpgrade = megaDataUpgrade;
        this.ecoComputationCards = ecoComputationCards;
        this.overloadUpgrade = overloadUpgrade;
        this.omniUpgrade = omniUpgrade;
        this.pigmeeFumo = pigmeeFumo;
        // The hard cap is 2× the lossless value, or 4× with the overload upgrade. softCap() lets raw
        // values between lossless and cap count at half rate.
        int capMultiplier = overloadUpgrade ? OVERLOAD_CAP_MULTIPLIER : CAP_MULTIPLIER;
        // Example: losslessParallel 96 gives maxParallel 192, or 384 with the overload upgrade.
        this.maxParallel = losslessParallel * capMultiplier;
        this.maxStorageBytes = losslessStorageBytes * capMultiplier;
    }


    /**
     * Registry-id checks go through isCard, which returns false for empty stacks and for ids
     * absent from the item registry.
     */
    static boolean isSpeedCard(ItemStack stack) {
        return isCard(stack, SPEED_CARD_ID);
    }

    static boolean isCapacityCard(ItemStack stack) {
        return isCard(stack, CAPACITY_CARD_ID);
    }

    static boolean isOverclockCard(ItemStack stack) {
        return isCard(stack, OVERCLOCK_CARD_ID);
    }

    static boolean isMeteorOverclockCard(ItemStack stack) {
        return isCard(stack, METEOR_OVERCLOCK_CARD_ID);
    }

    /**
     * These own-item checks call .get() on the BriroTro holder directly. The isOptionalCard group
     * also accepts a null holder and then reports false.
     */
    static boolean isComputationUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.COMPUTATION_UPGRADE.get());
    }

    static boolean isDataUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.DATA_UPGRADE.get());
    }

    static boolean isFlameUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.FLAME_UPGRADE.get());
    }

    static boolean isProjectileUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.PROJECTILE_UPGRADE.get());
    }

    static boolean isExplosionUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.EXPLOSION_UPGRADE.get());
    }

    static boolean isDarkUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.DARK_UPGRADE.get());
    }

    static boolean isLaodaUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.LAODA_UPGRADE.get());
    }

    static boolean isPigmeeFumo(ItemStack stack) {
        return isCard(stack, PIGMEE_FUMO_ID);
    }

    static boolean isHyperPigmeeFumo(ItemStack stack) {
        return isCard(stack, HYPER_PIGMEE_FUMO_ID);
    }

    /**
     * A null BUDGET_UPGRADE holder makes this false rather than failing.
     */
    static boolean isBudgetUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.BUDGET_UPGRADE);
    }

    static boolean isInterceptionUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.INTERCEPTION_UPGRADE);
    }

    static boolean isExtensionUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.EXTENSION_UPGRADE);
    }

    static boolean isSettlementUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.SETTLEMENT_UPGRADE);
    }

    static boolean isPurificationUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.PURIFICATION_UPGRADE);
    }

    static boolean isMegaDataUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.MEGA_DATA_UPGRADE);
    }

    static boolean isEcoComputationUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.ECO_COMPUTATION_UPGRADE);
    }

    static boolean isOverloadUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.OVERLOAD_UPGRADE);
    }

    static boolean isOmniUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.OMNI_UPGRADE);
    }


    /**
     * Checks the null holder first so card.get() is only reached for a non-null holder. The
     * empty-stack check then short-circuits before the item comparison.
     */
    private static boolean isOptionalCard(ItemStack stack, DeferredItem<Item> card) {
        return card != null && !stack.isEmpty() && stack.is(card.get());
    }

    /**
     * Maximum count a single card slot accepts for this stack, or 0 when the stack is not a
     * recognised upgrade item. The checks run in order and the first match wins.
     */
    static int slotCap(ItemStack stack) {
        // Two buckets, the exact count hasCoolingWater requires.
        if (stack.is(Items.WATER_BUCKET)) {
            return 2;
        }
        if (stack.is(Items.SNOW_BLOCK)) {
            return SNOW_BLOCK_LIMIT;
        }
        // Any of the three ice kinds, which iceCooling reports as positive, may stack to a full
        // 64.
        if (iceCooling(stack) > 0) {
            return 64;
        }
        if (isCoolingUpgrade(stack)) {
            return COOLING_SLOT_LIMIT;
        }
        if (isFrostUpgrade(stack)) {
            return FROST_SLOT_LIMIT;
        }
        if (isFeComputationUpgrade(stack)) {
            return FE_COMPUTATION_SLOT_LIMIT;
        }
        if (isDigitalUpgrade(stack)) {
            return DIGITAL_SLOT_LIMIT;
        }
        // Energy and speed upgrades share one cap of 8 per slot.
        if (isCard(stack, MEK_ENERGY_ID) || isCard(stack, MEK_SPEED_ID)) {
            return MEK_UPGRADE_LIMIT;
        }
        if (isCard(stack, MEK_RADIATION_ID)) {
            return 1;
        }
        if (isCard(stack, INDUCTION_CARD_ID)) {
            return 1;
        }
        if (isCard(stack, ENERGY_CARD_ID)) {
            return ENERGY_CARD_LIMIT;
        }
        if (isCard(stack, GREATER_ENERGY_CARD_ID)) {
            return GREATER_ENERGY_CARD_LIMIT;
        }
        if (isCard(stack, HP_BUFFER_CARD_ID)) {
            return HP_BUFFER_SLOT_LIMIT;
        }
        if (isCard(stack, EVASION_CARD_ID)) {
            return EVASION_SLOT_LIMIT;
        }
        if (isCard(stack, WATER_BREATHING_MODULE_ID)) {
            return WATER_BREATHING_SLOT_LIMIT;
        }
        if (isCard(stack, ENERGY_MODULE_T3_ID)) {
            return ENERGY_MODULE_T3_SLOT_LIMIT;
        }
        // Speed and capacity cards allow 4 per slot, the meteor overload card 4, eco computation 8
        // and interference contagion 64. The remaining kinds are capped at 1. Anything unmatched
        // falls through to 0.
        return isSpeedCard(stack) || isCapacityCard(stack) ? CARD_SLOT_LIMIT
                : isOverclockCard(stack) ? OVERCLOCK_SLOT_LIMIT
                : isMeteorOverclockCard(stack) ? METEOR_OVERCLOCK_SLOT_LIMIT
                : isComputationUpgrade(stack) ? COMPUTATION_SLOT_LIMIT
                : isDataUpgrade(stack) ? DATA_SLOT_LIMIT
                : isFlameUpgrade(stack) ? FLAME_SLOT_LIMIT
                : isProjectileUpgrade(stack) ? PROJECTILE_SLOT_LIMIT
                : isExplosionUpgrade(stack) ? EXPLOSION_SLOT_LIMIT
                : isDarkUpgrade(stack) ? DARK_SLOT_LIMIT
                : isLaodaUpgrade(stack) ? LAODA_SLOT_LIMIT
                : isPigmeeFumo(stack) ? PIGMEE_SLOT_LIMIT
                : isHyperPigmeeFumo(stack) ? HYPER_PIGMEE_SLOT_LIMIT
                : isBudgetUpgrade(stack) ? BUDGET_SLOT_LIMIT
                : isInterceptionUpgrade(stack) ? INTERCEPTION_SLOT_LIMIT
                : isExtensionUpgrade(stack) ? EXTENSION_SLOT_LIMIT
                : isSettlementUpgrade(stack) ? SETTLEMENT_SLOT_LIMIT
                : isPurificationUpgrade(stack) ? PURIFICATION_SLOT_LIMIT
                : isMegaDataUpgrade(stack) ? MEGA_DATA_SLOT_LIMIT
                : isEcoComputationUpgrade(stack) ? ECO_COMPUTATION_SLOT_LIMIT
                : isOverloadUpgrade(stack) ? OVERLOAD_SLOT_LIMIT
                : isOmniUpgrade(stack) ? OMNI_SLOT_LIMIT
                : isRealityInterventionUpgrade(stack) ? REALITY_INTERVENTION_SLOT_LIMIT
                : isInterferenceRangeUpgrade(stack) ? INTERFERENCE_RANGE_SLOT_LIMIT
                : isInterferenceContagionUpgrade(stack) ? INTERFERENCE_CONTAGION_SLOT_LIMIT
                : isInvisibilityUpgrade(stack) ? INVISIBILITY_SLOT_LIMIT
                : isRollUpgrade(stack) ? ROLL_UPGRADE_SLOT_LIMIT
                : isNoSlowUpgrade(stack) ? NOSLOW_SLOT_LIMIT : 0;
    }

    /**
     * True for every item slotCap recognises, including stackable ice, snow and buckets, not only
     * items capped at one.
     */
    static boolean isSingleSlotCard(ItemStack stack) {
        return slotCap(stack) > 0;
    }

    /** Cooling value of one piece of ice; 0 for anything that is not ice. */
    static int iceCooling(ItemStack stack) {
        return stack.is(Items.ICE) ? 1 : stack.is(Items.PACKED_ICE) ? 2
                : stack.is(Items.BLUE_ICE) ? 3 : 0;
    }

    /**
     * countItems caps the total at 2, so "== 2" means at least two water buckets across all slots.
     */
    static boolean hasCoolingWater(ItemStack terminal) {
        return countItems(terminal, Items.WATER_BUCKET, 2) == 2;
    }

    static boolean isCoolingUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.COOLING_UPGRADE.get());
    }

    static boolean isFrostUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.FROST_UPGRADE.get());
    }

    static boolean hasFrostUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.FROST_UPGRADE.get(), 1) > 0;
    }

    /**
     * The HAS_NEOECOAE flag selects the 300% rate over the 200% one.
     */
    static int frostRatePercent() {
        return BriroTro.HAS_NEOECOAE
                ? FROST_RATE_ECO_PERCENT
                : FROST_RATE_PERCENT;
    }

    static boolean hasCoolingUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.COOLING_UPGRADE.get(), 1) > 0;
    }

    static boolean isFeComputationUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.FE_COMPUTATION_UPGRADE);
    }

    static boolean hasFeComputationUpgrade(ItemStack terminal) {
        return countOptional(terminal, BriroTro.FE_COMPUTATION_UPGRADE, 1) > 0;
    }

    static boolean isDigitalUpgrade(ItemStack stack) {
        return isOptionalCard(stack, BriroTro.DIGITAL_UPGRADE);
    }

    static boolean hasDigitalUpgrade(ItemStack terminal) {
        return countOptional(terminal, BriroTro.DIGITAL_UPGRADE, 1) > 0;
    }

    static boolean hasSnowBlock(ItemStack terminal) {
        return countItems(terminal, Items.SNOW_BLOCK, SNOW_BLOCK_LIMIT) > 0;
    }

    static int coolingRatePercent() {
        return BriroTro.HAS_NEOECOAE ? COOLING_RATE_ECO_PERCENT : COOLING_RATE_PERCENT;
    }

    /**
     * With HAS_NEOECOAE the extra heat, tick FE and event FE are each doubled, for example 4 ×
     * 1024 × 2 = 8192 FE per tick.
     */
    static int coolingExtraHeat() {
        return COOLING_EXTRA_HEAT * (BriroTro.HAS_NEOECOAE ? 2 : 1);
    }

    static int coolingTickFe() {
        return COOLING_TICK_FE * (BriroTro.HAS_NEOECOAE ? 2 : 1);
    }

    static int frostExtraCoolingPercent() {
        return FROST_EXTRA_COOLING_PERCENT;
    }

    static int frostTickFe() {
        return FROST_TICK_FE;
    }

    /**
     * The frost variant returns 10 and the plain variant 5.
     */
    static int solveSlowHeat(boolean frost) {
        return frost ? FROST_SLOW_HEAT : SOLVE_SLOW_HEAT;
    }

    static int coolingEventFe() {
        return COOLING_EVENT_FE * (BriroTro.HAS_NEOECOAE ? 2 : 1);
    }

    /**
     * Removes one snow block from the first slot that holds any and stores the list back. Returns
     * false, without writing, when no slot has snow.
     */
    static boolean consumeSnowBlock(ItemStack terminal) {
        NonNullList<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
        for (int i = 0; i < cards.size(); i++) {
            ItemStack stack = cards.get(i);
            if (stack.is(Items.SNOW_BLOCK)) {
                stack.shrink(1);
                // A stack shrunk to zero is replaced by ItemStack.EMPTY, so the stored list holds
                // the shared empty stack instead of a zero-count one.
                cards.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
                BriroTro.writeUpgradeCards(terminal, cards);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one piece from the first ice-type slot in list order, whatever its grade, and returns
     * that piece's cooling value of 1, 2 or 3. Returns 0, without writing, when no ice is present.
     */
    static int consumeCoolingIce(ItemStack terminal) {
        NonNullList<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
        for (int i = 0; i < cards.size(); i++) {
            ItemStack stack = cards.get(i);
            int cooling = iceCooling(stack);
            if (cooling <= 0) {
                continue;
            }
            stack.shrink(1);
            cards.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
            BriroTro.writeUpgradeCards(terminal, cards);
            return cooling;
        }
        return 0;
    }

    /**
     * The registry lookup runs on every call. An id with no registered item gives false instead of
     * an error.
     */
    private static boolean isCard(ItemStack stack, ResourceLocation id) {
        if (stack.isEmpty()) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item != null && stack.is(item);
    }

    /**
     * Multiplies the base TerminalEnergy.CAPACITY by each installed modifier in a long, then
     * clamps to int. Example: two energy cards and three energy upgrades give CAPACITY × 4 × 112 /
     * 100.
     */
    static int energyCapacity(ItemStack terminal) {
        // The left shift doubles capacity per energy card, and countCards already caps that count
        // at 4, so at most ×16.
        long capacity = (long) TerminalEnergy.CAPACITY
                << Math.min(ENERGY_CARD_LIMIT, countCards(terminal, ENERGY_CARD_ID));
        if (countCards(terminal, GREATER_ENERGY_CARD_ID) > 0) {
            capacity *= 16;
        }
        if (countCards(terminal, ENERGY_MODULE_T3_ID) > 0) {
            capacity *= ENERGY_MODULE_T3_MULTIPLIER;
        }
        if (hasFeComputationUpgrade(terminal)) {
            capacity *= FE_COMPUTATION_CAPACITY_MULTIPLIER;
        }
        // Multiplying before dividing by 100 keeps the fractional percent. Eight energy upgrades
        // give ×132/100.
        capacity = capacity * (100L + MEK_ENERGY_PERCENT * mekanismEnergyCards(terminal)) / 100L;
        // Any product above Integer.MAX_VALUE saturates instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, capacity);
    }

    static int mekanismEnergyCards(ItemStack terminal) {
        return countCards(terminal, MEK_ENERGY_ID, MEK_UPGRADE_LIMIT);
    }

    static int mekanismSpeedCards(ItemStack terminal) {
        return countCards(terminal, MEK_SPEED_ID, MEK_UPGRADE_LIMIT);
    }

    static boolean hasRadiationShielding(ItemStack terminal) {
        return countCards(terminal, MEK_RADIATION_ID, 1) > 0;
    }

    /** Solved bytes gain cards × {@value #MEK_SPEED_PERCENT}%. */
    static long boostMekanismSolve(long bytes, int cards) {
        // Clamping the card count to 0..8 keeps the percent between 100 and 132. Example: 3 cards
        // on 1000 bytes gives 1120.
        return boostSolvePercent(bytes, 100 + MEK_SPEED_PERCENT * Math.clamp(cards, 0, MEK_UPGRADE_LIMIT));
    }

    /**
     * An active FE computation upgrade scales solved bytes to 180%, while inactive passes them
     * through at 100%.
     */
    static long boostFeComputationSolve(long bytes, boolean active) {
        return boostSolvePercent(bytes, active ? FE_COMPUTATION_SOLVE_PERCENT : 100);
    }

    /** Each linked terminal provides {@value #INTERFERENCE_CONTAGION_SOLVE_PERCENT_PER_TARGET}%. */
    static long boostInterferenceContagionSolve(long bytes, int targets) {
        // The clamp keeps 100 + count × 10 inside int range, and negative target counts become 0.
        // Example: 3 targets give 130%.
        int count = Math.clamp(targets, 0, (Integer.MAX_VALUE - 100) / INTERFERENCE_CONTAGION_SOLVE_PERCENT_PER_TARGET);
        return boostSolvePercent(bytes, 100 + count * INTERFERENCE_CONTAGION_SOLVE_PERCENT_PER_TARGET);
    }

    /** Safe split-multiply for percentages, saturating rather than overflowing Long.MAX_VALUE. */
    private static long boostSolvePercent(long bytes, int percent) {
        // Negative inputs become 0. Splitting into hundreds and remainder lets the remainder be
        // scaled exactly without multiplying the full value.
        long value = Math.max(0L, bytes);
        long whole = value / 100L;
        long tail = value % 100L * percent / 100L;
        // Example: 250 bytes at 180% gives whole 2 and tail 50 × 180 / 100 = 90, so 2 × 180 + 90 =
        // 450. Results that would exceed Long.MAX_VALUE return Long.MAX_VALUE instead.
        return whole > (Long.MAX_VALUE - tail) / percent ? Long.MAX_VALUE : whole * percent + tail;
    }

    static boolean hasInductionCard(ItemStack terminal) {
        return countCards(terminal, INDUCTION_CARD_ID) > 0;
    }

    /**
     * A greater energy card sets the rate to 16. Otherwise the default comes from
     * TerminalEnergy.BYTES_PER_FE.
     */
    static int energyBytesPerFe(ItemStack terminal) {
        return countCards(terminal, GREATER_ENERGY_CARD_ID) > 0 ? 16 : TerminalEnergy.BYTES_PER_FE;
    }

    /**
     * Reads every relevant count from the terminal and builds one snapshot. Each count uses its
     * own cap, so extra items beyond the cap change nothing.
     */
    static TerminalLimits of(ItemStack terminal) {
        // Both counts are capped at CARD_SLOT_LIMIT, so at most 2^4 = 16× parallel or storage.
        int speed = countCards(terminal, SPEED_CARD_ID);
        int capacity = countCards(terminal, CAPACITY_CARD_ID);
        int computation = countItems(terminal, BriroTro.COMPUTATION_UPGRADE.get(), COMPUTATION_SLOT_LIMIT);
        int data = countItems(terminal, BriroTro.DATA_UPGRADE.get(), DATA_SLOT_LIMIT);
        boolean budget = countOptional(terminal, BriroTro.BUDGET_UPGRADE, 1) > 0;
        boolean interception = countOptional(terminal, BriroTro.INTERCEPTION_UPGRADE, 1) > 0;
        int extension = countOptional(terminal, BriroTro.EXTENSION_UPGRADE, EXTENSION_SLOT_LIMIT);
        boolean settlement = countOptional(terminal, BriroTro.SETTLEMENT_UPGRADE, 1) > 0;
        boolean purification = countOptional(terminal, BriroTro.PURIFICATION_UPGRADE, 1) > 0;
        boolean overclock = countCards(terminal, OVERCLOCK_CARD_ID) > 0;

        boolean megaData = countOptional(terminal, BriroTro.MEGA_DATA_UPGRADE, 1) > 0;
        int eco = countOptional(terminal, BriroTro.ECO_COMPUTATION_UPGRADE,
                ECO_COMPUTATION_SLOT_LIMIT);
        boolean overload = countOptional(terminal, BriroTro.OVERLOAD_UPGRADE, 1) > 0;

        boolean omni = countOptional(terminal, BriroTro.OMNI_UPGRADE, 1) > 0;
        int meteorOverclock = countCards(terminal, METEOR_OVERCLOCK_CARD_ID);
        int baseStorageBytes = megaData ? MEGA_BASE_STORAGE_BYTES : BASE_STORAGE_BYTES;
        // Example: no eco cards, 2 speed cards and 1 meteor overload card give 8 × 4 + 64 = 96
        // lossless parallel. Meteor cards add linearly and are not doubled by speed.
        int baseParallel = ecoParallelBase(eco) * power(CARD_MULTIPLIER, speed)
                + METEOR_OVERCLOCK_PARALLEL_PER_CARD * meteorOverclock;
        // Example: capacity 4 on the standard base gives 65536 × 16 = 1048576 lossless storage
        // bytes.
        return new TerminalLimits(baseParallel, baseStorageBytes * power(CARD_MULTIPLIER, capacity),
                power(CARD_MULTIPLIER, computation), data, budget, interception, power(CARD_MULTIPLIER, extension),
                settlement ? SETTLEMENT_FORCE_SETTLE_PERCENT : BASE_FORCE_SETTLE_PERCENT, purification,
                overclock, megaData, eco, overload, omni, hasPigmeeFumo(terminal));
    }


    /**
     * Returns BASE_PARALLEL with no eco cards, and 8 + 64 = 72 with one card. Each further card up
     * to the seventh multiplies by 3/2, using integer division.
     */
    private static int ecoParallelBase(int cards) {
        if (cards <= 0) {
            return BASE_PARALLEL;
        }
        int value = BASE_PARALLEL + ECO_FIRST_CARD_PARALLEL_BONUS;
        // Traced: 2 cards give 108, then 162, 243, 364, 546, and 7 cards give 819. The bound
        // min(cards, 7) stops growth at seven, and eight cards switch to infinite parallel anyway.
        for (int i = 1; i < Math.min(cards, ECO_MAX_CARDS - 1); i++) {
            value = value * ECO_STEP_NUMERATOR / ECO_STEP_DENOMINATOR;
        }
        return value;
    }

    /**
     * Only reachable with exactly 8 eco cards, since of() caps the count at
     * ECO_COMPUTATION_SLOT_LIMIT = 8.
     */
    boolean infiniteParallel() {
        return ecoComputationCards >= ECO_MAX_CARDS;
    }

    /** True when every pending byte is solved, i.e. with at least 8 ECO cards. */
    boolean solvesEverything() {
        return infiniteParallel();
    }

    /** Up-to-4% bonus on the overflow only. */
    private long overloadBonus(long effective, long raw) {
        if (!overloadUpgrade) {
            return 0L;
        }
        // Example: lossless 65536 storage, raw 200000, overload cap 262144. The effective value is
        // 65536 + 67232 = 132768, the lost amount is 67232, and the bonus is 672 × 4 + 32 × 4 /
        // 100 = 2689.
        long lost = Math.max(0L, raw - effective);                     // the soft-cap overflow
        long bonus = (lost / 100L) * OVERLOAD_BONUS_PERCENT
                + (lost % 100L) * OVERLOAD_BONUS_PERCENT / 100L;       // split-mul keeps 4% without long overflow.
        return Math.min(bonus, Math.max(0L, effective));               // never more than the effective value itself.
    }

    /**
     * Soft-caps the raw parallel, adds the overload bonus, clamps to int, then deducts the pigmee
     * cost. The deduction comes last, so it applies to the final bonused figure.
     */
    int effectiveParallelWithBonus(long rawParallel) {
        int base = effectiveParallel(rawParallel);
        int withBonus = (int) Math.min(Integer.MAX_VALUE, base + overloadBonus(base, rawParallel));
        // The cast is safe because payPigmeeCost never returns more than its input, which is
        // already within int range.
        return (int) payPigmeeCost(withBonus, PIGMEE_PARALLEL_COST);
    }

    /**
     * Same pipeline as parallel, but kept as a long with no int clamp. The pigmee cost is 1024
     * bytes.
     */
    long effectiveStorageWithBonus(long rawStorageBytes) {
        long base = effectiveStorage(rawStorageBytes);
        return payPigmeeCost(base + overloadBonus(base, rawStorageBytes), PIGMEE_STORAGE_COST_BYTES);
    }

    /**
     * With a pigmee fumo, the cost is subtracted only when the value strictly exceeds it. Example:
     * value 1 with cost 1 stays 1, and value 5 becomes 4.
     */
    private long payPigmeeCost(long value, int cost) {
        return pigmeeFumo ? value > cost ? value - cost : value : value;
    }

    /**
     * A null holder counts as zero, so unregistered optional upgrades behave as absent.
     */
    private static int countOptional(ItemStack terminal, DeferredItem<Item> card, int limit) {
        return card == null ? 0 : countItems(terminal, card.get(), limit);
    }

    private static int countCards(ItemStack terminal, ResourceLocation id) {
        return countCards(terminal, id, CARD_SLOT_LIMIT);
    }

    /**
     * Both overloads resolve the id through the registry first. A missing item yields 0 without
     * reading the card list.
     */
    private static int countCards(ItemStack terminal, ResourceLocation id, int limit) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item == null ? 0 : countItems(terminal, item, limit);
    }

    /**
     * Adds the stack sizes of every slot holding the item, so the limit applies to the total
     * across all slots, not per slot.
     */
    private static int countItems(ItemStack terminal, Item item, int limit) {
        int count = 0;
        NonNullList<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
        for (ItemStack stack : cards) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        // Example: two slots with 3 speed cards each total 6, which the default limit reduces to
        // 4.
        return Math.min(count, limit);
    }

    /**
     * Plain repeated multiplication with no overflow check. Every exponent here is a capped count
     * of at most 4, giving at most 2^4 = 16, and zero or negative exponents give 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * With infinite parallel the raw value is only clamped to [0, Integer.MAX_VALUE] and bypasses
     * the soft cap. Otherwise it goes through softCap against the lossless and hard-cap values.
     */
    int effectiveParallel(long rawParallel) {
        if (infiniteParallel()) {
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, rawParallel));
        }
        return (int) Math.min(Integer.MAX_VALUE, softCap(rawParallel, losslessParallel, maxParallel));
    }

    /**
     * Storage never takes the infinite-parallel path, so eight eco cards still leave storage
     * soft-capped.
     */
    long effectiveStorage(long rawStorageBytes) {
        return softCap(rawStorageBytes, losslessStorageBytes, maxStorageBytes);
    }

    /**
     * Convenience overload with no extra parallel.
     */
    int solveBytesPerInterval(long rawParallel, int solvingTicks) {
        return solveBytesPerInterval(rawParallel, solvingTicks, 0);
    }

    /**
     * Sums the bonused effective parallel and any non-negative extra parallel, multiplies by
     * solveMultiplier, then applies the purification stage for the current solving ticks.
     */
    int solveBytesPerInterval(long rawParallel, int solvingTicks, int extraParallel) {
        // Negative extraParallel is treated as 0. The long arithmetic keeps the product from
        // wrapping before the final clamp.
        long bytes = ((long) effectiveParallelWithBonus(rawParallel) + Math.max(0, extraParallel)) * solveMultiplier;
        // Example: parallel 10, solveMultiplier 2 and 100 solving ticks give 20 × 3 / 2 = 30
        // bytes. At 160 ticks the same setup gives 20 × 9 / 4 = 45.
        if (purificationUpgrade) {
            if (solvingTicks >= PURITY_STAGE2_TICKS) {
                bytes = bytes * 9L / 4L;
            } else if (solvingTicks >= PURITY_STAGE1_TICKS) {
                bytes = bytes * 3L / 2L;
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, bytes);
    }


    /**
     * Each data card halves the bytes charged per damage point, as 8192 / 2^dataCards.
     */
    int bytesPerDamagePoint() {
        return BASE_BYTES_PER_DAMAGE / power(CARD_MULTIPLIER, dataCards);
    }


    /**
     * Grows in step with the damage rate: 1 without a data upgrade, 2 with one.
     */
    int baseBytesPerMemoryByte() {
        return power(CARD_MULTIPLIER, dataCards);
    }

    /**
     * The has* checks answer presence only, each counting with limit 1 and testing for a result
     * above zero.
     */
    static boolean hasFlameUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.FLAME_UPGRADE.get(), 1) > 0;
    }

    static boolean hasProjectileUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.PROJECTILE_UPGRADE.get(), 1) > 0;
    }

    static boolean hasExplosionUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.EXPLOSION_UPGRADE.get(), 1) > 0;
    }

    static boolean hasDarkUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.DARK_UPGRADE.get(), 1) > 0;
    }

    static boolean hasLaodaUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.LAODA_UPGRADE.get(), 1) > 0;
    }

    /**
     * Looks up the registry id itself instead of using countCards, so a missing item returns false
     * before the card list is read.
     */
    static boolean hasPigmeeFumo(ItemStack terminal) {
        Item item = BuiltInRegistries.ITEM.getOptional(PIGMEE_FUMO_ID).orElse(null);
        return item != null && countItems(terminal, item, 1) > 0;
    }

    static boolean hasHyperPigmeeFumo(ItemStack terminal) {
        Item item = BuiltInRegistries.ITEM.getOptional(HYPER_PIGMEE_FUMO_ID).orElse(null);
        return item != null && countItems(terminal, item, 1) > 0;
    }

    static boolean hasInterceptionUpgrade(ItemStack terminal) {
        return countOptional(terminal, BriroTro.INTERCEPTION_UPGRADE, 1) > 0;
    }

    static boolean hasOmniUpgrade(ItemStack terminal) {
        return countOptional(terminal, BriroTro.OMNI_UPGRADE, 1) > 0;
    }

    static boolean isRealityInterventionUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.REALITY_INTERVENTION_UPGRADE.get());
    }

    static boolean hasRealityInterventionUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.REALITY_INTERVENTION_UPGRADE.get(), 1) > 0;
    }

    static boolean isInterferenceRangeUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.INTERFERENCE_RANGE_UPGRADE.get());
    }

    static boolean hasInterferenceRangeUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.INTERFERENCE_RANGE_UPGRADE.get(), 1) > 0;
    }

    static boolean isInterferenceContagionUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.INTERFERENCE_CONTAGION_UPGRADE.get());
    }

    /**
     * Returns the contagion count up to 64, matching that upgrade's per-slot cap.
     */
    static int interferenceContagionCards(ItemStack terminal) {
        return countItems(terminal, BriroTro.INTERFERENCE_CONTAGION_UPGRADE.get(),
                INTERFERENCE_CONTAGION_SLOT_LIMIT);
    }

    static boolean isInvisibilityUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.INVISIBILITY_UPGRADE.get());
    }

    static boolean hasInvisibilityUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.INVISIBILITY_UPGRADE.get(), 1) > 0;
    }

    static boolean isRollUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.ROLL_UPGRADE.get());
    }

    static boolean hasRollUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.ROLL_UPGRADE.get(), 1) > 0;
    }

    static boolean isNoSlowUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(BriroTro.NOSLOW_UPGRADE.get());
    }

    static boolean hasNoSlowUpgrade(ItemStack terminal) {
        return countItems(terminal, BriroTro.NOSLOW_UPGRADE.get(), 1) > 0;
    }

    static boolean hasHpBufferCard(ItemStack terminal) {
        return countCards(terminal, HP_BUFFER_CARD_ID) > 0;
    }

    static boolean hasEvasionCard(ItemStack terminal) {
        return countCards(terminal, EVASION_CARD_ID) > 0;
    }

    static boolean hasWaterBreathingModule(ItemStack terminal) {
        return countCards(terminal, WATER_BREATHING_MODULE_ID) > 0;
    }

    /**
     * Clamps raw to [0, cap], keeps it unchanged up to the lossless value, and counts only half of
     * anything between lossless and cap.
     */
    private static long softCap(long raw, long lossless, long cap) {
        long capped = Math.min(Math.max(raw, 0L), cap);
        if (capped <= lossless) {
            return capped;
        }
        // Example: lossless 8 and cap 16. Raw 12 gives 8 + round(4 × 0.5) = 10, and raw 20 is
        // first capped to 16, giving 8 + 4 = 12.
        return lossless + Math.round((capped - lossless) * OVERFLOW_FACTOR);
    }


}
