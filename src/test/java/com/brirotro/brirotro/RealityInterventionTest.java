/*
 * Exercises reality intervention, in which a client payload locks a target entity for a given
 * health and queues the bytes and FE that the damage costs. Solving those bytes over ticks then
 * deals the damage and clears the player's target markers. A kill can spread interference
 * contagion to nearby mobs chosen by priority, one generation per contagion card, with each
 * generation capped by the targets that usable parallel allows. Other tests check the pure rules
 * directly: damage mode thresholds, byte and FE cost per health point, oldest-first use of solved
 * bytes, trimming of pending bytes, ray hit search, range through multipart entities, and
 * contagion priority.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class RealityInterventionTest {
    static final EntityType<Hostile> MONSTER = new EntityType<>(MobCategory.MONSTER);
    static final EntityType<Mob> CREATURE = new EntityType<>(MobCategory.CREATURE);
    /**
     * A creature-category type for the tamable Neutral; the priority test shows an untamed one
     * ranks as neutral while a tamed one is excluded.
     */
    static final EntityType<TamableAnimal> CREATURE_TAME = new EntityType<>(MobCategory.CREATURE);

    /** A hostile mob that records the damage it takes. */
    static class Hostile extends Mob implements Enemy {
        float taken;
        DamageSource lastSource;

        /**
         * Spawns itself at the given spot and health when constructed, so creating one is enough
         * to place it in the level.
         */
        Hostile(Level level, double x, double y, double z, float health) {
            super(MONSTER, level);
            spawn(level, this, x, y, z, health);
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // Adds up every amount passed in, so a test can compare total damage with the locked
            // health even after the mob has died.
            taken += amount;
            lastSource = source;
            return super.hurt(source, amount);
        }
    }

    /** A tamable neutral animal (a wolf) at 1 health. */
    static class Neutral extends TamableAnimal implements NeutralMob {
        Neutral(Level level, double x, double z) {
            super(CREATURE_TAME, level);
            spawn(level, this, x, 0, z, 1.0F);
        }
    }

    /**
     * Positions the mob, sets its health and adds it to the level, returning it so it can be used
     * inline, as with the villager below.
     */
    static <T extends Mob> T spawn(Level level, T mob, double x, double y, double z, float health) {
        mob.setPos(x, y, z);
        mob.setHealth(health);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Reality intervention, fast solving (computation, data, 7 ECO cards), contagion and speed cards. */
    static ItemLike[] cards(int contagion, int speed) {
        ItemLike eco = BriroTro.ECO_COMPUTATION_UPGRADE.get();
        List<ItemLike> cards = new ArrayList<>(List.of(BriroTro.REALITY_INTERVENTION_UPGRADE.get(),
                BriroTro.COMPUTATION_UPGRADE.get(), BriroTro.DATA_UPGRADE.get(), eco, eco, eco, eco, eco, eco, eco));
        // Contagion cards set how many generations a kill may spread; speed cards raise parallel.
        for (int i = 0; i < contagion; i++) cards.add(BriroTro.INTERFERENCE_CONTAGION_UPGRADE.get());
        for (int i = 0; i < speed; i++) cards.add(TestWorld.item("ae2:speed_card"));
        return cards.toArray(ItemLike[]::new);
    }

    static void lock(Entity target, float health) {
        // Sends the start payload as the client would, so the server-side handler applies its own
        // refusals and costs.
        PacketDistributor.sendToServer(new StartRealityInterventionPayload(target.getUUID(), health));
    }

    @Test
    void payloadQueuesJobSolvedIntoDamage() {
        TestWorld world = new TestWorld();
        var client = world.client();
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 64, 0), 1 << 20, 4096, 100_000, cards(0, 3));
        Hostile mob = new Hostile(world.level, 5, 0, 0, 5.0F);
        int energy = new TerminalEnergy(terminal).getEnergyStored();

        lock(mob, 5.0F);
        // 5 health at 16,384 bytes per point gives 81,920 pending bytes, and at 2,000 FE per point
        // the lock takes 10,000 FE up front; both rates follow from damageBytes(20) = 327,680 and
        // damageCost(20) = 40,000 below.
        assertEquals(81_920, DefenseShield.getPendingBytes(world.player));
        assertEquals(energy - 10_000, new TerminalEnergy(terminal).getEnergyStored());
        assertEquals(List.of(mob.getId()), world.player.getData(BriroTro.REALITY_INTERVENTION_TARGETS).entityIds());
        // One tick is enough for the player's target markers to be synced to the client copy.
        world.tick(1);
        assertEquals(world.player.getData(BriroTro.REALITY_INTERVENTION_TARGETS),
                client.getData(BriroTro.REALITY_INTERVENTION_TARGETS), "the markers reach the client through their codec");

        // By 100 ticks the job is solved: the mob has taken 10 damage, twice the 5 locked, as a
        // player attack, and the pending bytes and markers are gone.
        world.tick(99);
        assertEquals(10.0F, mob.taken);
        assertTrue(mob.lastSource.is(DamageTypes.PLAYER_ATTACK));
        assertFalse(mob.isAlive());
        assertEquals(0, DefenseShield.getPendingBytes(world.player));
        assertFalse(world.player.getData(BriroTro.REALITY_INTERVENTION_TARGETS).active());
    }

    @Test
    void refusalsAndMemoryFull() {
        TestWorld world = new TestWorld();
        world.boundTerminal(new BlockPos(0, 64, 0), 1 << 20, 4096, 100_000, cards(0, 3));
        Hostile far = new Hostile(world.level, 40, 0, 0, 5.0F);
        Hostile big = new Hostile(world.level, 3, 0, 0, 20.0F);
        int messages = world.player.clientMessages.size();
        // A far target, the player itself, zero health and NaN health are all refused without
        // queueing bytes and, as the message count shows, without any chat message.
        lock(far, 5.0F);
        lock(world.player, 5.0F);
        lock(big, 0.0F);
        lock(big, Float.NaN);
        assertEquals(0, DefenseShield.getPendingBytes(world.player));
        assertEquals(messages, world.player.clientMessages.size());
        // 20 health needs 327,680 bytes; this lock is refused with the memory-full message instead
        // of queueing part of it.
        lock(big, 20.0F);
        assertEquals(0, DefenseShield.getPendingBytes(world.player));
        assertTrue(world.player.clientMessages.getLast().message().getString()
                .contains("reality_intervention_memory_full"));
    }

    @Test
    void killSpreadsContagionByPriorityCappedOncePerMob() {
        TestWorld world = new TestWorld();
        // 819 usable parallel: two targets per generation; two cards: two generations.
        world.boundTerminal(new BlockPos(0, 64, 0), 1 << 20, 819, 100_000, cards(2, 0));
        // Around the root at (3, 0, 0), the untamed neutral is 1 block away and near is 2 away.
        // Generation 1 still takes the player-targeting hunter, 10 away, and then near, because
        // priority ranks above distance.
        Hostile root = new Hostile(world.level, 3, 0, 0, 1.0F);
        Hostile hunter = new Hostile(world.level, 3, 0, 10, 1.0F);
        hunter.setTarget(world.player);
        Hostile near = new Hostile(world.level, 5, 0, 0, 1.0F);
        Neutral neutral = new Neutral(world.level, 4, 0);
        Neutral tamed = new Neutral(world.level, 2, 0);
        tamed.setTame(true, false);
        Neutral other = new Neutral(world.level, 4, 5);
        // The villager and the tamed wolf are close to the root but are excluded from contagion,
        // so they must survive both generations.
        Mob villager = spawn(world.level, new AbstractVillager(new EntityType<>(MobCategory.CREATURE), world.level), 3, 0, 1, 1.0F);
        Hostile far = new Hostile(world.level, 3, 0, -40, 1.0F);
        Hostile spare = new Hostile(world.level, 6, 0, 0, 1.0F);

        lock(root, 1.0F);
        world.tick(60);
        assertFalse(root.isAlive());
        assertFalse(hunter.isAlive(), "gen 1: targeting a player first");
        assertFalse(near.isAlive(), "gen 1: then the nearest hostile");
        assertTrue(neutral.isAlive() && spare.isAlive(), "gen 1 is capped at maxTargets");
        world.tick(60);
        assertFalse(spare.isAlive() || neutral.isAlive(), "gen 2: hostile, then the nearest neutral");
        assertTrue(other.isAlive() && tamed.isAlive() && villager.isAlive() && far.isAlive());
        // Each killed 1-health mob recorded 2 damage; far, 40 blocks from the root, took none.
        assertEquals(List.of(2.0F, 2.0F, 2.0F, 0.0F), List.of(hunter.taken, near.taken, spare.taken, far.taken));
        assertEquals(0, DefenseShield.getPendingBytes(world.player));
    }

    @Test
    void damageModeTargetsBytesAndCost() {
        // Samples fall on each side of 4096, 8192 and 16384: a parallel at a threshold stays in
        // the lower mode, one above moves up, so 16385 reaches the fourth mode.
        var mode = RealityInterventionHandler.DamageMode.values();
        int[] parallels = {4096, 4097, 8192, 8193, 16384, 16385};
        var expected = List.of(mode[0], mode[1], mode[1], mode[2], mode[2], mode[3]);
        for (int i = 0; i < parallels.length; i++) {
            assertEquals(expected.get(i), RealityInterventionHandler.damageMode(parallels[i], false));
        }
        // With the flag set, the mode is DIRECT_HEALTH even at zero parallel.
        assertEquals(RealityInterventionHandler.DamageMode.DIRECT_HEALTH, RealityInterventionHandler.damageMode(0, true));
        // Targets step up at 512 and at 1024 parallel, and negative or small parallel still gives
        // one target.
        assertEquals(List.of(1, 1, 2, 3), List.of(RealityInterventionHandler.maxTargets(-5),
                RealityInterventionHandler.maxTargets(511), RealityInterventionHandler.maxTargets(512),
                RealityInterventionHandler.maxTargets(1024)));
        // 20 health costs 327,680 bytes, 16,384 per point; negative health costs nothing, and a
        // tiny positive amount still needs 1 byte.
        assertEquals(327_680L, RealityInterventionHandler.damageBytes(20.0F));
        assertEquals(0L, RealityInterventionHandler.damageBytes(-3.0F));
        assertEquals(1L, RealityInterventionHandler.damageBytes(0.00001F));
        // FE cost is 2,000 per health point and zero for negative health; a huge amount saturates
        // at Integer.MAX_VALUE instead of overflowing.
        assertEquals(40_000, RealityInterventionHandler.damageCost(20.0F));
        assertEquals(0, RealityInterventionHandler.damageCost(-1.0F));
        assertEquals(Integer.MAX_VALUE, RealityInterventionHandler.damageCost(Float.MAX_VALUE));
    }

    @Test
    void solvedBytesGoOldestFirstBatchesLandTogetherAndTrimCancels() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 64, 0), 1 << 20, 4096, 100_000, cards(1, 3));
        Hostile[] mobs = new Hostile[8];
        for (int i = 0; i < mobs.length; i++) mobs[i] = new Hostile(world.level, 3 + i, 0, 0, 0.5F);
        // Each 0.5-health job needs 8,192 bytes: one for the locked root, then one for each of two
        // generation-1 spreads from a chain begun on that root.
        lock(mobs[0], 0.5F);
        var chain = InterferenceContagion.begin(terminal, mobs[0].getUUID());
        assertTrue(RealityInterventionHandler.spread(player, mobs[1], chain, 1));
        assertTrue(RealityInterventionHandler.spread(player, mobs[2], chain, 1));
        // 16,384 solved bytes are spent oldest first. 8,192 finish the root and the rest fully
        // solve mobs[1], which still waits because its generation dies only once mobs[2] is solved
        // too.
        RealityInterventionHandler.consumeSolved(player, 8192 * 2);
        assertFalse(mobs[0].isAlive());
        assertTrue(mobs[1].isAlive(), "solved, waiting for its generation");
        RealityInterventionHandler.consumeSolved(player, 8192);
        assertFalse(mobs[1].isAlive() || mobs[2].isAlive());

        lock(mobs[3], 0.5F);
        lock(mobs[4], 0.5F);
        // Two fresh 8,192-byte jobs make 16,384 pending; trimming to 12,288 cancels 4,096 from the
        // oldest job, so 4,096 solved bytes are enough to kill mobs[3].
        RealityInterventionHandler.trimToPending(player, 12_288);
        assertEquals(12_288, RealityInterventionHandler.pendingBytes(player));
        RealityInterventionHandler.consumeSolved(player, 4096);
        assertFalse(mobs[3].isAlive(), "the oldest job lost the trimmed bytes");
        assertTrue(mobs[4].isAlive());
        RealityInterventionHandler.trimToPending(player, 0);

        // A second chain, begun on the never-locked mobs[5], queues only its two generation-1
        // members; solving 8,192 completes mobs[6] but leaves it waiting on mobs[7].
        var second = InterferenceContagion.begin(terminal, mobs[5].getUUID());
        RealityInterventionHandler.spread(player, mobs[6], second, 1);
        RealityInterventionHandler.spread(player, mobs[7], second, 1);
        RealityInterventionHandler.consumeSolved(player, 8192);
        // Trimming to 4,096 keeps the batch and its solved member's marker; trimming to zero then
        // empties the batch and drops mobs[6] as well.
        RealityInterventionHandler.trimToPending(player, 4096);
        assertEquals(4096, RealityInterventionHandler.pendingBytes(player));
        assertTrue(player.getData(BriroTro.REALITY_INTERVENTION_TARGETS).entityIds().contains(mobs[6].getId()));
        RealityInterventionHandler.trimToPending(player, 0);
        assertFalse(player.getData(BriroTro.REALITY_INTERVENTION_TARGETS).active(), "an emptied batch drops its solved members");
    }

    static class Dragon extends Hostile {
        /**
         * Set directly by the tests and returned by the override, so code that walks multipart
         * entities sees these parts.
         */
        PartEntity<?>[] parts;

        Dragon(Level level, double x, double z) {
            super(level, x, 0, z, 5.0F);
        }

        @Override
        public PartEntity<?>[] getParts() {
            return parts;
        }
    }

    @Test
    void findHitTakesNearestAndRangeCountsLiveParts() {
        TestWorld world = new TestWorld();
        Level level = world.level;
        Vec3 start = new Vec3(0, 1, 0);
        Vec3 end = new Vec3(0, 1, 20);
        var search = new AABB(-2, -2, -2, 2, 4, 22);
        Dragon dragon = new Dragon(level, 0, 10);
        Hostile nearer = new Hostile(level, 0, 0, 6, 5.0F);
        var hit = RealityInterventionTargets.findHit(level, world.player, start, end, search);
        assertSame(nearer, hit.getEntity());
        // The ray along z from the origin hits the nearer mob's box at z 5.4, 0.6 short of its
        // position and ahead of the dragon at 10.
        assertEquals(5.4, hit.getLocation().z, 1.0E-6);
        // A tail part at z 3 lies in front of the nearer mob, and the hit resolves to the dragon
        // that owns it, not to the part.
        PartEntity<Dragon> tail = new PartEntity<>(dragon);
        tail.setPos(0, 0, 3);
        level.addFreshEntity(tail);
        assertSame(dragon, RealityInterventionTargets.findHit(level, world.player, start, end, search).getEntity());
        // A ray pointing the other way finds nothing, since every entity in the box lies ahead of
        // the start.
        assertNull(RealityInterventionTargets.findHit(level, world.player, start, new Vec3(0, 1, -5), search));
        // A mob whose box contains the start point wins over everything farther along the ray.
        Hostile inside = new Hostile(level, 0, 0, 0.2, 5.0F);
        assertSame(inside, RealityInterventionTargets.findHit(level, world.player, start, end, search).getEntity());

        // The dragon's own position is 40 blocks away, outside 32. A wing part at 31.5 brings it
        // into range, the null slot in the parts array is skipped, and a discarded wing no longer
        // counts.
        Dragon far = new Dragon(level, 40, 0);
        assertFalse(RealityInterventionTargets.inRange(far, world.player, 32));
        PartEntity<Dragon> wing = new PartEntity<>(far);
        wing.setPos(31.5, 0, 0);
        far.parts = new PartEntity<?>[] {null, wing};
        assertTrue(RealityInterventionTargets.inRange(far, world.player, 32));
        wing.discard();
        assertFalse(RealityInterventionTargets.inRange(far, world.player, 32));
    }

    @Test
    void contagionPriorityRanksTargetingHostileNeutralAndExcludes() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        Level level = world.level;
        Hostile hostile = new Hostile(level, 3, 0, 0, 5.0F);
        Hostile hunter = new Hostile(level, 3, 0, 0, 5.0F);
        hunter.setTarget(player);
        Neutral wolf = new Neutral(level, 3, 0);
        Neutral tamed = new Neutral(level, 3, 0);
        tamed.setTame(true, false);
        Llama llama = new Llama(new EntityType<>(MobCategory.CREATURE), level);
        AbstractHorse horse = new Llama(new EntityType<>(MobCategory.CREATURE), level);
        horse.setTamed(true);
        Piglin piglin = new Piglin(new EntityType<>(MobCategory.MONSTER), level);
        Mob monster = new Mob(new EntityType<>(MobCategory.MONSTER), level);
        Mob animal = new Mob(CREATURE, level);
        Mob villager = new AbstractVillager(new EntityType<>(MobCategory.MONSTER), level);
        Hostile ally = new Hostile(level, 3, 0, 0, 5.0F) {
            @Override
            public boolean isAlliedTo(Entity other) {
                return other == player;
            }
        };
        List<Mob> mobs = List.of(hunter, hostile, monster, wolf, llama, piglin, tamed, horse, animal, villager, ally);
        // The ranks are 0 for a hostile targeting the player, 1 for other hostiles and
        // monster-category mobs, and 2 for untamed neutrals, llamas and piglins. They are -1,
        // which excludes the mob, for tamed animals, plain creatures, villagers even in the
        // monster category, and mobs allied to the player.
        assertEquals(List.of(0, 1, 1, 2, 2, 2, -1, -1, -1, -1, -1),
                mobs.stream().map(mob -> InterferenceContagion.priority(mob, player)).toList());
    }
}
