/*
 * Exercises the world-facing upgrade cards on a booted test world. The no-slow, invisibility and
 * roll cards act on a bound player as the server ticks. The cooling and frost cards act on the
 * world while lying as dropped items, and other cards change how their dropped items take
 * explosions, fire and lightning. A last test places the digital card in the terminal menu's bay
 * to check its model marker. Several tests advance time with tick and assert the exact tick on
 * which an effect starts or stops.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class WorldUpgradeTest {
    /**
     * A bare monster type, so plain Mob instances can be spawned for targeting checks.
     */
    private static final EntityType<Mob> ZOMBIE = new EntityType<>(MobCategory.MONSTER);

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("test", path);
    }

    private static Mob mob(TestWorld world, double x) {
        Mob mob = new Mob(ZOMBIE, world.level);
        mob.setPos(x, 0, 0);
        world.level.addFreshEntity(mob);
        return mob;
    }

    private static ItemEntity drop(TestWorld world, double x, double y, double z, Item item, int count) {
        ItemEntity entity = new ItemEntity(world.level, x, y, z, new ItemStack(item, count));
        world.level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void noSlowCancelsNegativeSpeedModifiersWhilePaid() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Two flat penalties, two total-multiplier penalties and slowness together give a slowed
        // reading to compare against after the card shuts off.
        speed.addTransientModifier(new AttributeModifier(id("a"), -0.1, AttributeModifier.Operation.ADD_VALUE));
        speed.addTransientModifier(new AttributeModifier(id("b"), -0.05, AttributeModifier.Operation.ADD_VALUE));
        speed.addTransientModifier(new AttributeModifier(id("c"), -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        speed.addTransientModifier(new AttributeModifier(id("d"), -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 0));
        double slowed = speed.getValue();
        // Binds a 4-thread CPU and gives the terminal 60,000 FE with the no-slow card installed.
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 10, 0), 1 << 20, 4, 60_000, BriroTro.NOSLOW_UPGRADE.get());

        world.tick(1);
        assertTrue(player.getData(BriroTro.NOSLOW_ACTIVE));
        assertNull(player.getEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // Speed is back at exactly 0.1, and one positive total-multiplier modifier has been added.
        assertEquals(0.1, speed.getValue(), 1e-9);
        assertEquals(1, speed.getModifiers().stream().filter(m -> m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL && m.amount() > 0).count());
        assertEquals(1.0, player.getAttributeValue(Attributes.MOVEMENT_EFFICIENCY), 1e-9);
        // Climb speed rises from 0.2 to 0.4 while the card is paid for.
        assertEquals(0.4, NoSlowUpgradeEffects.climbSpeed(player));

        // Emptying the stored energy turns the effect off on the next tick.
        terminal.set(BriroTro.ENERGY.get(), 0);
        world.tick(1);
        assertFalse(player.getData(BriroTro.NOSLOW_ACTIVE));
        assertEquals(slowed, speed.getValue(), 1e-9);
        // Only the four test penalties remain, so the added modifier is removed and speed returns
        // to the slowed reading.
        assertEquals(4, speed.getModifiers().size());
        assertEquals(0.0, player.getAttributeValue(Attributes.MOVEMENT_EFFICIENCY));
        assertEquals(0.2, NoSlowUpgradeEffects.climbSpeed(player));
    }

    @Test
    void opticalInvisibilityHidesFromMobsBeyondHalfTheirFollowRange() {
        TestWorld world = new TestWorld();
        world.boundTerminal(new BlockPos(0, 10, 0), 1 << 20, 4, 60_000, BriroTro.INVISIBILITY_UPGRADE.get());
        world.tick(1);
        Mob far = mob(world, 17);
        Mob near = mob(world, 15);
        far.setTarget(world.player);
        near.setTarget(world.player);
        // The cut-off lies between 15 and 17 blocks: the far mob's target is refused at once,
        // while the near mob keeps its target.
        assertNull(far.getTarget());
        assertSame(world.player, near.getTarget());
    }

    @Test
    void rollHidesAtAnyRangeClearsTargetsAndPausesAfterAnAttack() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.player;
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 10, 0), 1 << 20, 4, 60_000);
        Mob inRange = mob(world, 100);
        Mob outOfRange = mob(world, 200);
        inRange.setTarget(player);
        outOfRange.setTarget(player);
        // The card is installed straight onto the stack after the targets are set, so the first
        // tick has to clear a target that already exists.
        TestWorld.install(terminal, BriroTro.ROLL_UPGRADE.get());

        world.tick(1);
        assertNull(inRange.getTarget());
        // At 100 blocks the target is cleared, but at 200 it is kept, so the card's reach ends
        // somewhere between them.
        assertSame(player, outOfRange.getTarget());
        Mob adjacent = mob(world, 1);
        adjacent.setTarget(player);
        // A new mob right beside the player cannot take the player as a target either.
        assertNull(adjacent.getTarget());

        // The player's attack opens a pause during which the mob can target the player again.
        adjacent.hurt(player.damageSources().playerAttack(player), 2.0F);
        adjacent.setTarget(player);
        assertSame(player, adjacent.getTarget());
        world.tick(159);
        assertSame(player, adjacent.getTarget());
        world.tick(1);
        // The pause ends on the 160th tick after the attack: the mob still has its target after
        // 159 ticks and loses it after one more.
        assertNull(adjacent.getTarget());
    }

    @Test
    void coolingCardInPowderSnowFusesWithSixtyFourOfEachIce() {
        TestWorld world = new TestWorld();
        world.player.setPos(5, 64, 0);
        world.level.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.POWDER_SNOW.defaultBlockState());
        ItemEntity card = drop(world, 0.5, 64, 0.5, BriroTro.COOLING_UPGRADE.get(), 2);
        ItemEntity ice = drop(world, 2, 64, 0, Items.ICE, 64);
        ItemEntity packed = drop(world, 0, 64, 2, Items.PACKED_ICE, 64);
        ItemEntity blue = drop(world, 1, 65, 1, Items.BLUE_ICE, 64);

        // The card must lie on powder snow for 80 ticks: nothing happens at 79, and fusion happens
        // on the 80th.
        world.tick(79);
        assertEquals(2, card.getItem().getCount());
        world.tick(1);
        assertEquals(1, card.getItem().getCount());
        // Fusion takes one card from the stack of two and consumes all three stacks of 64 ice.
        assertTrue(ice.isRemoved() && packed.isRemoved() && blue.isRemoved());
        List<ItemEntity> frost = world.level.getEntitiesOfClass(ItemEntity.class, card.getBoundingBox().inflate(1),
                e -> e.getItem().is(BriroTro.FROST_UPGRADE.get()));
        assertEquals(1, frost.size());
        // The frost card appears as a single item entity moving in positive x.
        assertTrue(frost.getFirst().getDeltaMovement().x > 0);

        TestWorld shortOfIce = new TestWorld();
        shortOfIce.level.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.POWDER_SNOW.defaultBlockState());
        ItemEntity lone = drop(shortOfIce, 0.5, 64, 0.5, BriroTro.COOLING_UPGRADE.get(), 1);
        drop(shortOfIce, 2, 64, 0, Items.ICE, 64);
        // With packed ice one short of 64, nothing fuses within 100 ticks: the card stays and the
        // blue ice keeps all 64.
        drop(shortOfIce, 0, 64, 2, Items.PACKED_ICE, 63);
        ItemEntity blue2 = drop(shortOfIce, 1, 64, 1, Items.BLUE_ICE, 64);
        shortOfIce.tick(100);
        assertFalse(lone.isRemoved());
        assertEquals(64, blue2.getItem().getCount());
    }

    @Test
    void droppedFrostCardFreezesWaterSourcesUnderAir() {
        TestWorld world = new TestWorld();
        BlockPos open = new BlockPos(1, 63, 0);
        BlockPos covered = new BlockPos(0, 63, 1);
        BlockPos far = new BlockPos(3, 63, 0);
        for (BlockPos pos : List.of(open, covered, far)) {
            world.level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        }
        // Powder snow above the covered source leaves it without air overhead.
        world.level.setBlockAndUpdate(covered.above(), Blocks.POWDER_SNOW.defaultBlockState());
        drop(world, 0.5, 64, 0.5, BriroTro.FROST_UPGRADE.get(), 1);

        world.tick(1);
        assertTrue(world.level.getBlockState(open).is(Blocks.FROSTED_ICE));
        assertTrue(world.level.getBlockState(covered).is(Blocks.WATER));
        // The source at x 3 is out of the card's reach and stays water.
        assertTrue(world.level.getBlockState(far).is(Blocks.WATER));
        // The first queued scheduled tick belongs to the block that was just frozen.
        assertEquals(open, world.level.scheduledTicks.getFirst().pos());
    }

    @Test
    void explosionSparesOnlyDropsHoldingTheExplosionUpgrade() {
        TestWorld world = new TestWorld();
        ItemEntity proof = drop(world, 0, 0, 0, BriroTro.EXPLOSION_UPGRADE.get(), 1);
        ItemEntity other = drop(world, 1, 0, 0, BriroTro.COOLING_UPGRADE.get(), 1);
        Mob mob = mob(world, 2);
        List<Entity> affected = new ArrayList<>(List.of(proof, other, mob, world.player));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world.level, affected));
        // Only the explosion card leaves the affected list, and the other entities keep their
        // order.
        assertEquals(List.of(other, mob, world.player), affected);
    }

    @Test
    void overloadSurvivesLightningAndRollNameIsHidden() {
        TestWorld world = new TestWorld();
        ItemEntity overload = drop(world, 0, 0, 0, BriroTro.OVERLOAD_UPGRADE.get(), 1);
        // Neither lightning nor lava hurts the overload card, and it stays in the world.
        assertFalse(overload.hurt(new DamageSource(DamageTypes.LIGHTNING_BOLT), 5.0F));
        assertFalse(overload.hurt(new DamageSource(DamageTypes.LAVA), 5.0F), "fire resistant");
        assertFalse(overload.isRemoved());
        // The flame card also takes no damage from lava.
        assertFalse(drop(world, 1, 0, 0, BriroTro.FLAME_UPGRADE.get(), 1).hurt(new DamageSource(DamageTypes.LAVA), 5.0F));
        assertTrue(overload.hurt(new DamageSource(DamageTypes.EXPLOSION), 5.0F));
        // An explosion does hurt the overload card, and it is removed.
        assertTrue(overload.isRemoved());

        ItemStack roll = new ItemStack(BriroTro.ROLL_UPGRADE.get());
        // The roll card shows the shared upgrade key behind the leading characters asserted here,
        // rather than a name of its own.
        assertEquals("\u3000\u3000item.brirotro.upgrade", roll.getItem().getName(roll).getString());
    }

    @Test
    void digitalUpgradeIsMarkedInTheBayAndUnmarkedWhenTakenOut() {
        TestWorld world = new TestWorld();
        ItemStack terminal = world.boundTerminal(new BlockPos(0, 10, 0), 1 << 20, 4, 60_000);
        // A payload sent to the server is handled for the world's player, so the menu opens on the
        // server side.
        PacketDistributor.sendToServer(new OpenTerminalPayload());
        SolvingStatusMenu menu = assertInstanceOf(SolvingStatusMenu.class, world.player.containerMenu);

        menu.setCarried(new ItemStack(BriroTro.DIGITAL_UPGRADE.get()));
        menu.clicked(0, 0, ClickType.PICKUP, world.player);
        ItemStack installed = BriroTro.readUpgradeCards(terminal).getFirst();
        assertTrue(installed.is(BriroTro.DIGITAL_UPGRADE.get()));
        // Placing the digital card marks the stored copy with the active model value.
        assertEquals(DigitalUpgradeItem.ACTIVE_MODEL, installed.get(DataComponents.CUSTOM_MODEL_DATA).value());

        menu.clicked(0, 0, ClickType.PICKUP, world.player);
        assertTrue(menu.getCarried().is(BriroTro.DIGITAL_UPGRADE.get()));
        // Taking the card out strips the marker from the carried stack and leaves the first bay
        // slot empty.
        assertNull(menu.getCarried().get(DataComponents.CUSTOM_MODEL_DATA));
        assertTrue(BriroTro.readUpgradeCards(terminal).getFirst().isEmpty());
    }
}
