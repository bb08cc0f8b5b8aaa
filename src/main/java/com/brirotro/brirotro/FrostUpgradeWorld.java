/*
 * Runs after every server tick over each loaded level, working on a snapshot of its dropped items.
 * Frost cards freeze still water around themselves. Cooling cards resting in or on powder snow
 * build a per-entity tick count in FUSION_PROGRESS; from 80 ticks on, each tick looks for 64 each
 * of ice, packed ice and blue ice nearby, and on success consumes them plus one card and throws a
 * new frost card toward the nearest player. The progress map is pruned every tick to the cards
 * that advanced, so leaving the snow resets the count.
 */
package com.brirotro.brirotro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Fuses cooling cards in powder snow with ice into frost upgrade cards, and freezes water around
 * dropped frost upgrade cards.
 */
@EventBusSubscriber(modid = BriroTro.MOD_ID, bus = EventBusSubscriber.Bus.GAME)
public final class FrostUpgradeWorld {
    /**
     * At 20 ticks per second this is four seconds of continuous contact with powder snow.
     */
    static final int FUSION_TICKS = 80;
    /**
     * Amount of each ice kind consumed per fusion, totalled across all nearby item entities of
     * that kind.
     */
    static final int FUSION_STACK = 64;
    /**
     * Blocks added on every side of the card's bounding box when searching for ice.
     */
    static final double FUSION_RADIUS = 3.0D;
    /**
     * Horizontal reach in blocks of the freezing; positions must also lie within this plus 0.5 of
     * the item.
     */
    static final int FROST_WALKER_RADIUS = 2;

    /**
     * Tick counts keyed by item entity UUID; private to this class and changed only from the tick
     * handler.
     */
    private static final Map<UUID, Integer> FUSION_PROGRESS = new HashMap<>();

    private FrostUpgradeWorld() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // UUIDs of cooling cards that advanced this tick in any level, used to prune
        // FUSION_PROGRESS at the end.
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Items may be removed while processing, so take a snapshot first.
            List<ItemEntity> items = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ItemEntity item && !item.isRemoved() && !item.getItem().isEmpty()) {
                    items.add(item);
                }
            }
            for (ItemEntity item : items) {
                // An earlier fusion in this same tick may already have discarded this entity as
                // consumed ice or a spent card.
                if (item.isRemoved()) {
                    continue;
                }

                // Handled first and skipped onward, so a frost card never takes part in fusion.
                if (TerminalLimits.isFrostUpgrade(item.getItem())) {
                    spreadFrost(level, item);
                    continue;
                }

                if (TerminalLimits.isCoolingUpgrade(item.getItem()) && inPowderSnow(level, item)) {
                    seen.add(item.getUUID());
                    tickFusion(level, item);
                }
            }
        }
        // Any card not in powder snow this tick, or gone, loses its progress.
        FUSION_PROGRESS.keySet().retainAll(seen);
    }

    private static void tickFusion(ServerLevel level, ItemEntity card) {
        // merge stores 1 for a new card or adds 1 and returns the new count, so the 80th
        // consecutive tick returns 80 and goes on. Past that the count keeps rising, so the ice
        // check repeats every tick until it succeeds.
        int progress = FUSION_PROGRESS.merge(card.getUUID(), 1, Integer::sum);
        if (progress < FUSION_TICKS) {
            return;
        }

        List<ItemEntity> ice = new ArrayList<>();
        List<ItemEntity> packed = new ArrayList<>();
        List<ItemEntity> blue = new ArrayList<>();
        // Stacks are pooled by kind across separate item entities.
        for (ItemEntity other : level.getEntitiesOfClass(ItemEntity.class, card.getBoundingBox().inflate(FUSION_RADIUS))) {
            if (other == card || other.isRemoved() || other.getItem().isEmpty()) {
                continue;
            }
            ItemStack stack = other.getItem();
            if (stack.is(Items.ICE)) {
                ice.add(other);
            } else if (stack.is(Items.PACKED_ICE)) {
                packed.add(other);
            } else if (stack.is(Items.BLUE_ICE)) {
                blue.add(other);
            }
        }
        // All three kinds must reach 64; one full stack or several smaller stacks summing to 64
        // both qualify.
        if (count(ice) < FUSION_STACK || count(packed) < FUSION_STACK || count(blue) < FUSION_STACK) {
            return;
        }

        consume(ice, FUSION_STACK);
        consume(packed, FUSION_STACK);
        consume(blue, FUSION_STACK);
        // One card is used per fusion; a stacked card entity keeps the rest and, with its entry
        // removed below, counts again from 1 on the next tick.
        ItemStack remaining = card.getItem();
        remaining.shrink(1);
        if (remaining.isEmpty()) {
            card.discard();
        } else {
            // Writes the shrunk stack back so the entity's stored item reflects the new count.
            card.setItem(remaining);
        }
        FUSION_PROGRESS.remove(card.getUUID());
        // Runs even after discard, since spawnFrost only reads the card's position.
        spawnFrost(level, card);
    }

    private static void spawnFrost(ServerLevel level, ItemEntity card) {
        ItemEntity spawned = new ItemEntity(level, card.getX(), card.getY() + 0.25D, card.getZ(),
                new ItemStack(BriroTro.FROST_UPGRADE.get()));
        // Searches within 64 blocks of the card.
        Player target = level.getNearestPlayer(card.getX(), card.getY(), card.getZ(), 64.0D, false);
        if (target != null) {
            Vec3 aim = target.getEyePosition().subtract(spawned.position()).normalize();
            // Unit vector toward the player's eyes scaled to 0.5 blocks per tick, plus 0.2 upward
            // for an arc; without a player the card only drops in place.
            spawned.setDeltaMovement(aim.x * 0.5D, aim.y * 0.5D + 0.2D, aim.z * 0.5D);
        }
        // Ten-tick pickup delay.
        spawned.setPickUpDelay(10);
        level.addFreshEntity(spawned);
        level.playSound(null, card.blockPosition(), SoundEvents.POWDER_SNOW_BREAK, SoundSource.BLOCKS, 1.0F, 0.7F);
    }

    private static boolean inPowderSnow(ServerLevel level, Entity entity) {
        // Checks the block containing the item and the one beneath it, so a card lying on top of
        // powder snow also counts.
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        return level.getBlockState(pos).is(Blocks.POWDER_SNOW)
                || level.getBlockState(pos.below()).is(Blocks.POWDER_SNOW);
    }

    private static void spreadFrost(ServerLevel level, ItemEntity item) {
        // Lowered by 0.2 so an item floating at the surface maps to the water block it rests in.
        BlockPos center = BlockPos.containing(item.getX(), item.getY() - 0.2D, item.getZ());
        // Scans a 5x2x5 box: the center layer and the one below.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-FROST_WALKER_RADIUS, -1, -FROST_WALKER_RADIUS),
                center.offset(FROST_WALKER_RADIUS, 0, FROST_WALKER_RADIUS))) {
            // Measured from the item's exact position to block centers, which trims the corners to
            // roughly a disc of radius 2.5.
            if (!pos.closerToCenterThan(item.position(), FROST_WALKER_RADIUS + 0.5D)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Only source water with an empty block above freezes; flowing and submerged water is
            // skipped.
            if (state.is(Blocks.WATER) && state.getFluidState().isSource() && level.isEmptyBlock(pos.above())) {
                level.setBlockAndUpdate(pos, Blocks.FROSTED_ICE.defaultBlockState());
                // Frosted ice melts through scheduled ticks; nextInt(60) gives 0 to 59, so the
                // first tick lands 60 to 119 ticks later, staggering the blocks.
                level.scheduleTick(pos, Blocks.FROSTED_ICE, 60 + level.random.nextInt(60));
            }
        }
    }

    private static int count(List<ItemEntity> items) {
        int total = 0;
        for (ItemEntity item : items) {
            total += item.getItem().getCount();
        }
        return total;
    }

    /**
     * Takes from entities in list order until amount is met; tickFusion checks count first in the
     * same call, so the full amount is there.
     */
    private static void consume(List<ItemEntity> items, int amount) {
        int left = amount;
        for (ItemEntity item : items) {
            if (left <= 0) {
                return;
            }
            ItemStack stack = item.getItem();
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            left -= take;
            if (stack.isEmpty()) {
                item.discard();
            } else {
                item.setItem(stack);
            }
        }
    }
}
