/*
 * Covers opening the terminal menu with the open key and the rules of its upgrade bay. Each test
 * binds a terminal to a fresh native CPU, keeps it in inventory slot 9, and opens the menu with
 * one client tick. It then drives the server menu with clicked calls and the client's page-button
 * clicks. Card changes are checked on the terminal stack's stored cards, so every bay edit must be
 * written through to the item. The last test also checks the data the client menu receives.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** J4 (the ";" key opens the terminal menu) and J5 (the upgrade bay and its placing rules). */
class TerminalMenuTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly booted world.
     */
    private final TestWorld w = new TestWorld();
    /**
     * The stack bound by open; card reads its stored cards to check what the menu wrote back.
     */
    private ItemStack terminal;

    /** Presses ";" and runs one client tick. */
    static void pressOpenKey() {
        DefenseKeybinds.OPEN_TERMINAL.click();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Binds a terminal kept in main inventory slot 9 (menu slot 54) and opens its menu with ";". */
    private SolvingStatusMenu open(ItemStack legacyCard) {
        w.client();
        // Binds to a new native CPU with 1 MiB of storage and 16 threads, and gives the terminal
        // 100,000 FE; the stack starts out in the offhand.
        terminal = w.boundTerminal(new BlockPos(0, 64, 0), 1 << 20, 16, 100_000);
        if (legacyCard != null) {
            terminal.set(BriroTro.UPGRADE.get(), legacyCard);
        }
        // Emptying the offhand means the key has to find the copy placed in inventory slot 9.
        w.player.getInventory().offhand.set(0, ItemStack.EMPTY);
        w.player.getInventory().items.set(9, terminal);
        pressOpenKey();
        return (SolvingStatusMenu) w.player.containerMenu;
    }

    /** Carries the item onto the slot with a left click; true when it was placed. */
    private boolean place(SolvingStatusMenu menu, int slot, ItemLike item) {
        menu.setCarried(new ItemStack(item));
        menu.clicked(slot, 0, ClickType.PICKUP, w.player);
        // A refused placement leaves the stack on the cursor, so an empty cursor is the sign that
        // the item went in.
        boolean placed = menu.getCarried().isEmpty();
        // Clearing the cursor stops a refused item from carrying over into the next click.
        menu.setCarried(ItemStack.EMPTY);
        return placed;
    }

    private Item card(int slot) {
        // Reads the terminal's stored cards rather than the menu slot, which shows the menu wrote
        // the change through to the item.
        return BriroTro.readUpgradeCards(terminal).get(slot).getItem();
    }

    @Test
    void openKeyOpensTheBoundTerminalsMenuAndScreenOrTellsWhy() {
        w.client();
        pressOpenKey();
        // With no terminal at all, the key gives this message on the action bar.
        assertEquals("message.brirotro.no_terminal", w.player.clientMessages.getLast().message().getString());
        assertTrue(w.player.clientMessages.getLast().actionBar());
        w.terminal(w.player, 0);
        pressOpenKey();
        // A terminal that is not bound and has no energy gives not_connected and opens no menu.
        assertEquals("message.brirotro.not_connected", w.player.clientMessages.getLast().message().getString());
        assertNull(w.player.containerMenu);

        SolvingStatusMenu menu = open(null);
        assertInstanceOf(SolvingStatusMenu.class, menu);
        SolvingStatusScreen screen = assertInstanceOf(SolvingStatusScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(SolvingStatusMenu.class, Minecraft.getInstance().player.containerMenu);
        assertEquals("screen.brirotro.solving_status", screen.getTitle().getString());
    }

    @Test
    void cardsClicksShiftClicksAndPagesWriteBackToTheTerminal() {
        SolvingStatusMenu menu = open(null);
        Item speed = TestWorld.item("ae2:speed_card");
        assertTrue(place(menu, 0, speed));
        assertEquals(speed, card(0));

        w.player.getInventory().items.set(10, new ItemStack(BriroTro.NOSLOW_UPGRADE.get()));
        // Menu slot 55 is inventory slot 10. Shift-clicking it fills the first free bay slot,
        // which is 1 because slot 0 holds the speed card.
        menu.clicked(55, 0, ClickType.QUICK_MOVE, w.player);
        assertEquals(BriroTro.NOSLOW_UPGRADE.get(), card(1));
        menu.clicked(1, 0, ClickType.QUICK_MOVE, w.player);
        assertEquals(Items.AIR, card(1));
        // Shift-clicking the card out of the bay sends it to inventory index 8.
        assertEquals(BriroTro.NOSLOW_UPGRADE.get(), w.player.getInventory().items.get(8).getItem());

        menu.clicked(54, 0, ClickType.PICKUP, w.player);
        menu.clicked(54, 0, ClickType.QUICK_MOVE, w.player);
        // Neither a pickup nor a shift-click moves the terminal out of its own slot, and the slot
        // accepts nothing placed onto it.
        assertSame(terminal, w.player.getInventory().items.get(9));
        assertTrue(menu.getCarried().isEmpty());
        assertFalse(place(menu, 54, Items.ICE));

        // Button 1 switches to the second page: bay slot 0 is hidden, slot 27 is shown, and the
        // client menu reports page 1.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 1);
        assertFalse(menu.slots.get(0).isActive());
        assertTrue(menu.slots.get(27).isActive());
        assertEquals(1, ((SolvingStatusMenu) Minecraft.getInstance().player.containerMenu).getPage());
        assertFalse(place(menu, 1, BriroTro.NOSLOW_UPGRADE.get()));
        assertTrue(place(menu, 27, BriroTro.NOSLOW_UPGRADE.get()));
        // A card placed in bay slot 27 on the second page is stored at card index 27.
        assertEquals(BriroTro.NOSLOW_UPGRADE.get(), card(27));
    }

    @Test
    void placingRules() {
        SolvingStatusMenu menu = open(null);
        Item speed = TestWorld.item("ae2:speed_card");
        assertTrue(place(menu, 0, speed));
        // A second speed card is refused, and so is the defense upgrade.
        assertFalse(place(menu, 1, speed));
        assertFalse(place(menu, 1, BriroTro.DEFENSE_UPGRADE.get()));

        assertTrue(place(menu, 1, TestWorld.item("ae2lt:pigmee_fumo")));
        // Once one fumo is installed, the hyperdimensional fumo is refused.
        assertFalse(place(menu, 2, TestWorld.item("ae2lt:hyperdimensional_pigmee_fumo")));

        assertTrue(place(menu, 2, BriroTro.COOLING_UPGRADE.get()));
        for (ItemLike refused : List.of(Items.WATER_BUCKET, Items.ICE, BriroTro.FROST_UPGRADE.get())) {
            // While a cooling card is in the bay, water buckets, ice and the frost card are all
            // refused.
            assertFalse(place(menu, 3, refused), refused.toString());
        }
        menu.clicked(2, 0, ClickType.PICKUP, w.player);
        // Picking the cooling card up and then dropping it from the cursor leaves slot 2 empty.
        menu.setCarried(ItemStack.EMPTY);
        assertTrue(place(menu, 2, Items.WATER_BUCKET));
        // With a water bucket in the bay, the cooling card is refused in turn.
        assertFalse(place(menu, 3, BriroTro.COOLING_UPGRADE.get()));
        assertTrue(place(menu, 2, Items.WATER_BUCKET));
        assertEquals(2, menu.slots.get(2).getItem().getCount());
        // Water buckets stack to two in one slot, and a third bucket is refused.
        assertFalse(place(menu, 2, Items.WATER_BUCKET));

        // The interference range card is refused until the reality intervention card is installed.
        assertFalse(place(menu, 3, BriroTro.INTERFERENCE_RANGE_UPGRADE.get()));
        assertTrue(place(menu, 3, BriroTro.REALITY_INTERVENTION_UPGRADE.get()));
        assertTrue(place(menu, 4, BriroTro.INTERFERENCE_RANGE_UPGRADE.get()));
        menu.clicked(3, 0, ClickType.PICKUP, w.player);
        menu.clicked(3, 0, ClickType.QUICK_MOVE, w.player);
        // With the range card installed, neither a pickup nor a shift-click takes the reality
        // intervention card out.
        assertEquals(BriroTro.REALITY_INTERVENTION_UPGRADE.get(), card(3));
    }

    @Test
    void legacyCardMigratesAndTheClientMenuGetsStatusPageAndHeat() {
        SolvingStatusMenu menu = open(new ItemStack(BriroTro.NOSLOW_UPGRADE.get()));
        // One server tick moves the card from the old single-card component into bay slot 0 and
        // removes that component.
        w.tick(1);
        assertEquals(BriroTro.NOSLOW_UPGRADE.get(), menu.slots.get(0).getItem().getItem());
        assertEquals(BriroTro.NOSLOW_UPGRADE.get(), card(0));
        assertNull(terminal.get(BriroTro.UPGRADE.get()));

        w.player.hurt(w.player.damageSources().magic(), 7);
        w.tick(1);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 1);
        var client = (SolvingStatusMenu) Minecraft.getInstance().player.containerMenu;
        var status = DefenseShield.getShieldStatus(w.player);
        // Pending bytes above Short.MAX_VALUE show that the client still reads the exact value
        // after syncing.
        assertTrue(status.pending() > Short.MAX_VALUE && status.countdownTicks() > 0, status.toString());
        assertEquals(List.of(status.pending(), status.capacity(), status.coProcessors(), status.countdownTicks(),
                status.lostParallel(), status.lostStorage(), SolvingStatusMenu.BACKGROUND_DEFAULT, 1),
                IntStream.range(0, 8).map(client.getData()::get).boxed().toList());
        assertEquals(DefenseShield.terminalHeat(w.player, terminal), client.getHeat());
    }
}
