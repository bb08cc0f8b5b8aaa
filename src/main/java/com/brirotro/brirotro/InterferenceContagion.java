/*
 * Spreads a reality intervention effect from slain enemies to nearby mobs, one generation at a
 * time. killed queues a Spread for the next generation while the chain has rounds left; flush
 * drains the queue, groups death points by player, chain, generation and level, and runs propagate
 * once per group. propagate revalidates the player and terminal, caps spreads per generation by
 * usable CPU parallelism, ranks eligible mobs near any death point, and hands them to
 * RealityInterventionHandler.spread. A Chain is shared by all generations it spawns: its seen set
 * keeps any mob from being hit twice and its arrays track uploads and caps per generation.
 */
package com.brirotro.brirotro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = BriroTro.MOD_ID)
final class InterferenceContagion {
    private static final List<Spread> PENDING = new ArrayList<>();

    private InterferenceContagion() {
    }

    /**
     * State for one contagion chain; arrays are indexed by generation from 0 up to rounds.
     */
    static final class Chain {
        private final ItemStack terminal;
        private final CpuBinding binding;
        /**
         * Number of contagion cards on the terminal when the chain began; it bounds generations.
         */
        private final int rounds;
        private final Set<UUID> seen = new HashSet<>();
        private final int[] uploaded;
        private final int[] caps;

        private Chain(ItemStack terminal, UUID root, int rounds) {
            this.terminal = terminal;
            // Binding captured at the start; propagate stops if the terminal later carries a
            // different one.
            this.binding = terminal.get(BriroTro.BINDING.get());
            this.rounds = rounds;
            this.uploaded = new int[rounds + 1];
            this.caps = new int[rounds + 1];
            // MAX_VALUE means no cap yet; propagate lowers each entry with min.
            Arrays.fill(caps, Integer.MAX_VALUE);
            seen.add(root);
        }
    }

    private record Spread(ServerPlayer player, Chain chain, int generation, ServerLevel level, Vec3 center) {
    }

    private record Candidate(Mob target, double distanceSqr, int priority) {
    }

    private record Group(ServerPlayer player, Chain chain, int generation, ServerLevel level) {
    }

    static Chain begin(ItemStack terminal, UUID root) {
        int rounds = TerminalLimits.interferenceContagionCards(terminal);
        // Returns null with no cards; killed treats a null chain as nothing to spread.
        return rounds <= 0 ? null : new Chain(terminal, root, rounds);
    }

    static void killed(ServerPlayer player, Chain chain, int generation, ServerLevel level, Vec3 center) {
        // With 2 rounds, deaths at generation 0 and 1 queue generations 1 and 2, while a death at
        // generation 2 queues nothing.
        if (chain != null && generation < chain.rounds) {
            PENDING.add(new Spread(player, chain, generation + 1, level, center));
        }
    }

    static void flush(MinecraftServer server) {
        // Copying and clearing first means kills caused during propagate queue into PENDING for a
        // later flush instead of altering the list being read.
        List<Spread> pending = new ArrayList<>(PENDING);
        PENDING.clear();
        // Groups death points by player, chain, generation and world, so candidates are picked once
        // per group.
        Map<Group, List<Vec3>> groups = new LinkedHashMap<>();
        for (Spread spread : pending) {
            // Spreads whose player belongs to another server are dropped.
            if (spread.player.getServer() != server) {
                continue;
            }
            // Chain defines no equals of its own, so groups split by chain instance.
            Group group = new Group(spread.player, spread.chain, spread.generation, spread.level);
            // LinkedHashMap keeps groups in the order their first death was queued.
            groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(spread.center);
        }
        for (Map.Entry<Group, List<Vec3>> entry : groups.entrySet()) {
            propagate(server, entry.getKey(), entry.getValue());
        }
    }

    private static void propagate(MinecraftServer server, Group group, List<Vec3> centers) {
        ServerPlayer player = group.player;
        Chain chain = group.chain;
        int generation = group.generation;
        ItemStack terminal = DefenseShield.findBoundTerminal(player);
        // Any change since the kill ends the group: death, spectating, a replaced player object
        // after rejoining, a dimension change, a different or rebound terminal, the upgrade
        // removed, or fewer cards than this generation needs.
        if (!player.isAlive()
                || player.isRemoved()
                || player.isSpectator()
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || player.serverLevel() != group.level
                || terminal != chain.terminal
                || terminal.isEmpty()
                || !chain.binding.equals(terminal.get(BriroTro.BINDING.get()))
                || !TerminalLimits.hasRealityInterventionUpgrade(terminal)
                || generation > Math.min(chain.rounds, TerminalLimits.interferenceContagionCards(terminal))) {
            return;
        }

        CpuAccess cpu = DefenseShield.liveCpu(player, chain.binding);
        if (cpu == null
                || !CpuReservations.ensure(player, terminal, cpu, DefenseShield.getPendingBytes(player) > 0)) {
            return;
        }
        TerminalLimits limits = TerminalLimits.of(terminal);
        int cap = RealityInterventionHandler.maxTargets(DefenseShield.usableParallel(player, limits, cpu));
        // The cap only shrinks: if one group allows 3 and a later one 2, the generation is held to
        // 2, and uploaded counts across all its groups.
        chain.caps[generation] = Math.min(chain.caps[generation], cap);
        if (chain.uploaded[generation] >= chain.caps[generation]) {
            return;
        }

        int range = RealityInterventionHandler.lockDistance(terminal);
        // Keyed by UUID so a mob near several death points appears once.
        Map<UUID, Candidate> candidates = new HashMap<>();
        for (Vec3 center : centers) {
            // Cube prefilter; the squared-distance check below trims it to a sphere of radius
            // range.
            AABB box = new AABB(center.x - range, center.y - range, center.z - range,
                    center.x + range, center.y + range, center.z + range);
            for (Mob mob : group.level.getEntitiesOfClass(Mob.class, box)) {
                if (!chain.seen.contains(mob.getUUID()) && RealityInterventionTargets.valid(mob)) {
                    double distance = mob.position().distanceToSqr(center);
                    int priority = priority(mob, player);
                    if (distance <= (double) range * range && priority >= 0) {
                        Candidate existing = candidates.get(mob.getUUID());
                        // An enemy in range of several death points keeps its smallest distance.
                        if (existing == null || distance < existing.distanceSqr) {
                            candidates.put(mob.getUUID(), new Candidate(mob, distance, priority));
                        }
                    }
                }
            }
        }

        List<Candidate> sorted = new ArrayList<>(candidates.values());
        // Mobs targeting a player come first (0), then hostile (1), then neutral (2); ties go to
        // the nearer mob, then by UUID for a stable order.
        sorted.sort(Comparator.comparingInt(Candidate::priority)
                .thenComparingDouble(Candidate::distanceSqr)
                .thenComparing(candidate -> candidate.target.getUUID()));
        for (Candidate candidate : sorted) {
            if (chain.uploaded[generation] >= chain.caps[generation]) {
                break;
            }
            // Only successful spreads count toward the cap and enter seen; a failed target can
            // still be tried by a later group.
            if (RealityInterventionHandler.spread(player, candidate.target, chain, generation)) {
                chain.seen.add(candidate.target.getUUID());
                chain.uploaded[generation]++;
            }
        }
    }

    /**
     * Returns -1 to exclude villagers, tamed animals, allies of the player and mobs that are
     * neither neutral nor hostile; a mob passing both checks ranks as neutral.
     */
    static int priority(Mob mob, ServerPlayer player) {
        if (mob instanceof AbstractVillager
                || mob instanceof TamableAnimal tame && tame.isTame()
                || mob instanceof AbstractHorse horse && horse.isTamed()
                || mob.isAlliedTo(player)) {
            return -1;
        }
        boolean neutral = mob instanceof NeutralMob || mob instanceof Llama || mob instanceof Piglin;
        boolean hostile = mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER;
        if (!neutral && !hostile) {
            return -1;
        }
        // Targeting any player, not only this one, gives top rank.
        if (mob.getTarget() instanceof Player) {
            return 0;
        }
        return neutral ? 2 : 1;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops queued spreads so their player and level references do not carry into the next
        // server run.
        PENDING.clear();
    }
}
