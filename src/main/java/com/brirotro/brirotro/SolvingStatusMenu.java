/*
 * Menu for a carried defense terminal: a paged bay of upgrade-card slots, the player's inventory,
 * and status values synced through twelve data slots. Cards live on the terminal stack; the server
 * constructor copies them into a transient container, and each change to that container is written
 * back through its setChanged. refreshUpgradeCards reloads from the terminal before clicks,
 * shift-clicks and broadcasts. The suppressWriteBack flag keeps the initial fill and those reloads
 * from writing back half-updated state. Page changes arrive as menu buttons, are stored in a data
 * slot, and decide which upgrade slots are active.
 */
package com.brirotro.brirotro;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SolvingStatusMenu extends AbstractContainerMenu {

    public static final int UPGRADE_SLOTS = BriroTro.UPGRADE_BAY_SLOTS;
    public static final int SLOTS_PER_PAGE = BriroTro.UPGRADE_SLOTS_PER_PAGE;
    /**
     * Button ids the client sends to clickMenuButton; any other id leaves the page unchanged.
     */
    public static final int BUTTON_PREV_PAGE = 0, BUTTON_NEXT_PAGE = 1;
    /**
     * Top-left pixel of the card grid; cells are 18 pixels, so card column c sits at x = 8 + 18c.
     */
    public static final int CARD_X0 = 8;
    public static final int CARD_Y0 = 18;

    public static final int INV_X0 = 8;
    public static final int INV_Y0 = 140;
    /**
     * The hotbar sits 58 pixels below the main inventory's top: three 18-pixel rows plus a 4-pixel
     * gap.
     */
    public static final int HOTBAR_Y = INV_Y0 + 58;

    // Container slots: [0, 54). Inventory main: [54, 81). Hotbar: [81, 90).
    private static final int INV_MAIN_START = UPGRADE_SLOTS; // 54
    private static final int INV_MAIN_END = INV_MAIN_START + 27; // 81
    private static final int INV_HOTBAR_START = INV_MAIN_END; // 81
    private static final int INV_END = INV_HOTBAR_START + 9; // 90

    /**
     * Data slot layout: 0 to 5 shield status, 6 background type, 7 page, 8 to 11 the four heat
     * words, twelve in all.
     */
    static final int DATA_SIZE = 12;
    static final int DATA_PAGE = 7;
    private static final int DATA_HEAT = 8;
    /**
     * Background ids chosen by resolveBackgroundType from the bound block's namespace and read
     * back through data slot 6.
     */
    static final int BACKGROUND_DEFAULT = 0;
    static final int BACKGROUND_AE2LT = 1;
    static final int BACKGROUND_ECO = 2;
    static final int BACKGROUND_TRINITY = 3;
    static final int BACKGROUND_OMNI = 4;

    /**
     * Null on the client, which makes clientSide and terminalStillCarried return false and turns
     * refreshUpgradeCards into a no-op there.
     */
    private final Player player;
    private final SimpleContainerData data;

    /** The carried terminal stack — read at open and written back on every change. */
    private final ItemStack terminal;

    /** Transient: 54 slots filled from the terminal at open, written back on every change. */
    private final SimpleContainer upgradeContainer;

    /** Guard against re-entrant write-back while we init/refresh the container. */
    private boolean suppressWriteBack = true;

    /** Current page (0 = first 27 slots, 1 = second 27 slots), synced via ContainerData. */
    private int page;

    // Client-side constructor
    public SolvingStatusMenu(int containerId, Inventory playerInventory) {
        // The client copy has no terminal and no player; its upgrade slots get their contents from
        // the server's slot sync, and stillValid passes because the terminal is empty.
        this(containerId, playerInventory, ItemStack.EMPTY, null, new SimpleContainerData(DATA_SIZE));
    }

    // Server-side constructor
    public SolvingStatusMenu(int containerId, Inventory playerInventory, ItemStack terminal,
            Player player, SimpleContainerData data) {
        super(BriroTro.SOLVING_STATUS_MENU.get(), containerId);
        this.player = player;
        this.data = data;
        this.terminal = terminal;
        // Registering the data slots lets super.broadcastChanges send changed values to the
        // client.
        this.addDataSlots(data);

        // Transient upgrade bar: 54 temporary slots initialized from the terminal's persistent list
        this.upgradeContainer = new SimpleContainer(UPGRADE_SLOTS) {
            @Override
            public int getMaxStackSize(ItemStack stack) {
                // Water buckets stack to two per slot; other items keep the container default.
                return stack.is(Items.WATER_BUCKET) ? 2 : super.getMaxStackSize(stack);
            }

            @Override
            public void setChanged() {
                super.setChanged();
                // Every setItem or slot change lands here, so the terminal component mirrors the
                // container unless write-back is suppressed.
                writeBackUpgrade();
            }
        };
        // Skipped on the client, where the terminal is empty; suppressWriteBack is still true, so
        // the setItem calls below don't write back.
        if (!terminal.isEmpty()) {
            // New field is authoritative (it carries order and counts). A legacy single card present
            // only in the old field migrates into slot 0 if that slot is empty.
            NonNullList<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
            for (int i = 0; i < UPGRADE_SLOTS; i++) {
                ItemStack copy = cards.get(i);
                // Cards inside the bay are kept active; they are marked inactive when they leave
                // through UpgradeSlot.remove or a shift-click.
                DigitalUpgradeItem.markActive(copy);
                upgradeContainer.setItem(i, copy);
            }
            ItemStack legacy = terminal.get(BriroTro.UPGRADE.get());
            // Migration example: an old single card with an empty new slot 0 ends up in slot 0,
            // the old component is removed, and the list is written explicitly because write-back
            // is still suppressed.
            if (legacy != null && !legacy.isEmpty() && upgradeContainer.getItem(0).isEmpty()) {
                upgradeContainer.setItem(0, legacy);
                terminal.remove(BriroTro.UPGRADE.get());
                cards.set(0, legacy);
                BriroTro.writeUpgradeCards(terminal, cards);
            }
        }
        // From here on, container changes flow back to the terminal.
        suppressWriteBack = false;

        // Menu slots map 1:1 into the hidden 54-slot storage, but only one 27-slot page is active.
        for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
            // Both pages share the same screen cells: slot 30 has pageSlot 3, so column 3, row 0,
            // at x 62, y 18, the same spot as slot 3; UpgradeSlot.isActive decides which one is
            // live.
            int pageSlot = slot % SLOTS_PER_PAGE;
            int col = pageSlot % 9;
            int row = pageSlot / 9;
            // Upgrade slots are added first, so their menu index equals their container index,
            // which the quick-move ranges and UpgradeSlot's index checks rely on.
            this.addSlot(new UpgradeSlot(this, upgradeContainer, slot, CARD_X0 + col * 18, CARD_Y0 + row * 18));
        }

        // Player main inventory (3 rows)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory indices 9 to 35 are the three main rows; inventorySlot decides whether
                // each one is locked.
                this.addSlot(inventorySlot(playerInventory, col + row * 9 + 9, INV_X0 + col * 18, INV_Y0 + row * 18));
            }
        }

        // Player hotbar
        for (int col = 0; col < 9; ++col) {
            // Inventory indices 0 to 8 are the hotbar, placed last in the menu.
            this.addSlot(inventorySlot(playerInventory, col, INV_X0 + col * 18, HOTBAR_Y));
        }
    }

    public ContainerData getData() {
        return data;
    }

    /** Synced current page (0-based). */
    public int getPage() {
        // Clamped to the valid page range; with 54 slots and 27 per page that is 0 to 1.
        return Math.clamp(data.get(DATA_PAGE), 0, (UPGRADE_SLOTS / SLOTS_PER_PAGE) - 1);
    }

    public int getBackgroundType() {
        // On the client this is the server's last synced value; resolveBackgroundType also falls
        // back to it when the bound block can't be read.
        return data.get(6);
    }

    /** The terminal's CPU heat reconstructed from the four synced 16-bit words. */
    public long getHeat() {
        long heat = 0L;
        // Rebuilt from 16-bit words, low word first: words 2, 1, 0, 0 give 2 + (1 << 16) = 65538.
        for (int i = 0; i < 4; i++) heat |= (data.get(DATA_HEAT + i) & 0xFFFFL) << (i * 16);
        // A set top bit would make the long negative; such values read as zero.
        return Math.max(0L, heat);
    }

    @Override
    public boolean stillValid(Player player) {
        // With no terminal the menu stays open; otherwise it closes once the exact terminal stack
        // object is no longer carried.
        if (terminal.isEmpty()) return true;
        return terminalStillCarried();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Reloads the cards first so the move works on what the terminal currently holds.
        refreshUpgradeCards();
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        // Hidden-page upgrade slots are inactive and locked slots refuse pickup, so neither can be
        // shift-clicked.
        if (slot == null || !slot.hasItem() || !slot.isActive() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        boolean fromPhysicalBay = index < UPGRADE_SLOTS;
        if (fromPhysicalBay) {
            // Marked inactive before copying, so whatever reaches the player inventory carries the
            // inactive state; it is re-marked active below if the move fails or leaves a
            // remainder.
            DigitalUpgradeItem.markInactive(source);
        }
        ItemStack originalStack = source.copy();

        // A water bucket from the inventory first tops up a single bucket on the visible page to
        // two, one bucket per shift-click.
        if (index >= UPGRADE_SLOTS && source.is(Items.WATER_BUCKET)) {
            int pageStart = getPage() * SLOTS_PER_PAGE;
            for (int i = pageStart; i < pageStart + SLOTS_PER_PAGE; i++) {
                Slot target = this.slots.get(i);
                ItemStack existing = target.getItem();
                // Skips targets that refuse the bucket, hold something else, already hold 2, or
                // differ in components.
                if (!target.mayPlace(source) || !existing.is(Items.WATER_BUCKET)
                        || existing.getCount() >= 2
                        || !ItemStack.isSameItemSameComponents(existing, source)) {
                    continue;
                }
                existing.grow(1);
                source.shrink(1);
                target.setChanged();
                slot.setChanged();
                slot.onTake(player, source);
                return originalStack;
            }
        }

        if (index < UPGRADE_SLOTS) {
            // Upgrade slot -> player inventory
            if (!this.moveItemStackTo(source, INV_MAIN_START, INV_END, true)) {
                DigitalUpgradeItem.markActive(source);
                return ItemStack.EMPTY;
            }
        } else if (index < INV_HOTBAR_START) {
            // Main inventory -> upgrade slots, then hotbar
            if (!this.moveItemStackTo(source, 0, UPGRADE_SLOTS, false)) {
                // Falls back to the hotbar when the bay takes nothing.
                if (!this.moveItemStackTo(source, INV_HOTBAR_START, INV_END, false)) {
                    return ItemStack.EMPTY;
                }
            }
        } else {
            // Hotbar -> upgrade slots, then main inventory
            if (!this.moveItemStackTo(source, 0, UPGRADE_SLOTS, false)) {
                // Falls back to the main inventory when the bay takes nothing.
                if (!this.moveItemStackTo(source, INV_MAIN_START, INV_HOTBAR_START, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }
        // A partial move leaves the rest in the bay, so that remainder becomes active again.
        if (fromPhysicalBay && !source.isEmpty()) {
            DigitalUpgradeItem.markActive(source);
        }

        // Emptying goes through setByPlayer; otherwise setChanged lets the upgrade container write
        // the reduced stack back.
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Nothing moved, so the empty result ends the shift-click.
        if (source.getCount() == originalStack.getCount()) {
            return ItemStack.EMPTY;
        }

        // Returning the pre-move copy reports that something moved.
        slot.onTake(player, source);
        return originalStack;
    }

    @Override
    public void broadcastChanges() {
        // Reload the cards from the terminal before syncing.
        refreshUpgradeCards();

        // Sync runtime status to client via ContainerData
        if (player instanceof ServerPlayer serverPlayer && !serverPlayer.level().isClientSide()) {
            var status = DefenseShield.getShieldStatus(serverPlayer);
            data.set(0, status.pending());
            data.set(1, status.capacity());
            data.set(2, status.coProcessors());
            data.set(3, status.countdownTicks());
            data.set(4, status.lostParallel());
            data.set(5, status.lostStorage());
            data.set(6, resolveBackgroundType(serverPlayer));
            data.set(DATA_PAGE, page);
            long heat = DefenseShield.terminalHeat(serverPlayer, terminal);
            // Heat is split into four 16-bit words, low word first, the inverse of getHeat.
            for (int i = 0; i < 4; i++) data.set(DATA_HEAT + i, (int) (heat >>> (i * 16)) & 0xFFFF);
        }
        super.broadcastChanges();
    }

    /** Background type from the mod namespace of the bound CPU block. */
    private int resolveBackgroundType(ServerPlayer serverPlayer) {
        // No active binding gives the default background.
        var binding = TerminalBindingState.activeOrClear(serverPlayer, terminal);
        if (binding == null) return BACKGROUND_DEFAULT;
        ServerLevel level = serverPlayer.getServer().getLevel(binding.dimension());
        // If the bound level is missing or the block's chunk isn't loaded, the previously synced
        // background is kept instead of resetting.
        if (level == null || !level.isLoaded(binding.pos())) return getBackgroundType();
        var block = level.getBlockState(binding.pos()).getBlock();
        // The registry namespace of the bound block picks the background; unknown namespaces get
        // the default.
        return switch (BuiltInRegistries.BLOCK.getKey(block).getNamespace()) {
            case "ae2lt" -> BACKGROUND_AE2LT;
            case "neoecoae" -> BACKGROUND_ECO;
            case "data_energistics" -> BACKGROUND_TRINITY;
            case "molecularmanipulator" -> BACKGROUND_OMNI;
            default -> BACKGROUND_DEFAULT;
        };
    }

    /** Client calls this when sending "previous page" (button 0) or "next page" (button 1) to the
     *  server. The action validates bounds, mutates state, and syncs ContainerData. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Example: on page 1, next gives 2, clamped back to 1, equal to page, so false is returned
        // and nothing changes.
        int next = switch (id) {
            case BUTTON_PREV_PAGE -> page - 1;
            case BUTTON_NEXT_PAGE -> page + 1;
            default -> page;
        };
        next = Math.clamp(next, 0, (UPGRADE_SLOTS / SLOTS_PER_PAGE) - 1);
        if (next == page) return false;
        page = next;
        // Written to the data slot at once, so getPage on this side sees the new page before the
        // next broadcast.
        data.set(DATA_PAGE, page);
        return true;
    }

    private void refreshUpgradeCards() {
        // Runs only on the server and only while the exact terminal is still carried.
        if (terminal.isEmpty() || !(player instanceof ServerPlayer) || !terminalStillCarried()) return;
        List<ItemStack> cards = BriroTro.readUpgradeCards(terminal);
        boolean digitalChanged = false;
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            ItemStack card = cards.get(i);
            // Digital upgrades stored inactive in the terminal are reactivated; the list is saved
            // back only when that happened.
            if (TerminalLimits.isDigitalUpgrade(card) && !DigitalUpgradeItem.isActive(card)) {
                DigitalUpgradeItem.markActive(card);
                digitalChanged = true;
            }
        }
        // setItem triggers setChanged, which would otherwise write the partly reloaded container
        // back over the terminal list.
        suppressWriteBack = true;
        try {
            for (int i = 0; i < UPGRADE_SLOTS; i++) {
                // Only differing slots are replaced, so matching stacks stay as they are.
                if (!ItemStack.matches(upgradeContainer.getItem(i), cards.get(i))) {
                    upgradeContainer.setItem(i, cards.get(i));
                }
            }
            if (digitalChanged) BriroTro.writeUpgradeCards(terminal, cards);
        } finally {
            suppressWriteBack = false;
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        refreshUpgradeCards();
        // Clicks on hidden-page upgrade slots are dropped.
        if (slotId >= 0 && slotId < UPGRADE_SLOTS) {
            Slot target = this.slots.get(slotId);
            // A stacked pair of water buckets can't be number-key swapped or clicked with a
            // carried non-water item; an empty cursor or a carried bucket still goes through.
            boolean stackedWater = target.getItem().is(Items.WATER_BUCKET)
                    && target.getItem().getCount() > 1;
            if (!target.isActive() || (stackedWater && (type == ClickType.SWAP
                    || type == ClickType.PICKUP && !getCarried().isEmpty()
                    && !getCarried().is(Items.WATER_BUCKET)))) return;
        }
        super.clicked(slotId, button, type, player);
    }

    /** Flush the 54-slot upgrade container back into the terminal's persistent component. */
    private void writeBackUpgrade() {
        // Skipped during init and reloads, without a terminal, on the client, and once the
        // terminal has left the player.
        if (suppressWriteBack || terminal.isEmpty() || clientSide()) return;
        if (!terminalStillCarried()) return;
        List<ItemStack> cards = new ArrayList<>(UPGRADE_SLOTS);
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            ItemStack stack = upgradeContainer.getItem(i);
            // Stored cards are kept active.
            DigitalUpgradeItem.markActive(stack);
            cards.add(stack);
        }
        BriroTro.writeUpgradeCards(terminal, cards);
    }

    private boolean clientSide() {
        return player != null && player.level().isClientSide();
    }

    private boolean terminalStillCarried() {
        if (player == null) return false;
        // Compares by identity, so an equal but different stack doesn't count: offhand first, then
        // main inventory and hotbar, then the equipped-terminal lookup for server players.
        if (player.getInventory().offhand.getFirst() == terminal) return true;
        for (ItemStack s : player.getInventory().items) {
            if (s == terminal) return true;
        }
        return player instanceof ServerPlayer sp && DefenseShield.findEquippedTerminal(sp) == terminal;
    }

    private static Slot inventorySlot(Inventory container, int index, int x, int y) {
        // Any slot holding a defense terminal when the menu is built becomes locked; the choice
        // isn't revisited afterwards.
        return container.getItem(index).is(BriroTro.DEFENSE_TERMINAL.get())
                ? new LockedSlot(container, index, x, y)
                : new Slot(container, index, x, y);
    }

    /**
     * Accepts nothing and yields nothing; used for defense terminals in the player inventory.
     */
    static final class LockedSlot extends Slot {
        LockedSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }

    /** Slot for installable cards; only active while its page is shown. */
    static final class UpgradeSlot extends Slot {

        private final SolvingStatusMenu menu;

        UpgradeSlot(SolvingStatusMenu menu, Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.menu = menu;
        }

        /**
         * Example: on page 1 pageStart is 27, so container slots 27 to 53 are active and 0 to 26
         * are not.
         */
        @Override public boolean isActive() {
            int pageStart = menu.getPage() * SLOTS_PER_PAGE;
            int containerSlot = getContainerSlot();
            return containerSlot >= pageStart && containerSlot < pageStart + SLOTS_PER_PAGE;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The rules run in order, and any one of them can reject the stack.
            if (!this.isActive() || !BriroTro.isInstallableCard(stack)) return false;

            // Normal and hyper Pigmee cards exclude each other; different ice types don't mix.
            if (otherPigmeeInBay(stack)) return false;
            if (otherIceInBay(stack)) return false;

            // Cooling cards don't mix with frost, water or ice.
            if (coolingConflictInBay(stack)) return false;

            // Invisibility and roll cards exclude each other.
            if (invisibilityConflictInBay(stack)) return false;

            // Interference range and contagion cards need a reality intervention card in the bay.
            if ((TerminalLimits.isInterferenceRangeUpgrade(stack)
                    || TerminalLimits.isInterferenceContagionUpgrade(stack))
                    && !realityInterventionInBay())
                return false;

            // A cap of 0 lets the card stack freely; any other cap also limits that card to a
            // single slot in the bay.
            int cap = TerminalLimits.slotCap(stack);
            if (cap == 0) return true; // normal stackable card
            return !otherSlotHasSameCard(stack);
        }

        private boolean invisibilityConflictInBay(ItemStack stack) {
            boolean newIsOptical = TerminalLimits.isInvisibilityUpgrade(stack);
            boolean newIsRoll = TerminalLimits.isRollUpgrade(stack);
            // Cards that are neither optical nor roll never conflict here.
            if (!newIsOptical && !newIsRoll) return false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack other = container.getItem(i);
                if (newIsOptical && TerminalLimits.isRollUpgrade(other)) return true;
                if (newIsRoll && TerminalLimits.isInvisibilityUpgrade(other)) return true;
            }
            return false;
        }

        /** Whether another slot of the bay holds a reality intervention card. */
        private boolean realityInterventionInBay() {
            for (int i = 0; i < container.getContainerSize(); i++) {
                // The slot's own content is excluded, so a card can't satisfy the requirement for
                // itself.
                if (i != getContainerSlot() && TerminalLimits.isRealityInterventionUpgrade(container.getItem(i)))
                    return true;
            }
            return false;
        }

        // Cooling cards never share the bay with water, ice or frost cards; checked both ways.
        private boolean coolingConflictInBay(ItemStack stack) {
            boolean newCooling = TerminalLimits.isCoolingUpgrade(stack);
            boolean newFrost = TerminalLimits.isFrostUpgrade(stack);
            // Ice means any card with positive iceCooling; water buckets are grouped with it.
            boolean newWaterOrIce = stack.is(Items.WATER_BUCKET) || TerminalLimits.iceCooling(stack) > 0;
            if (!newCooling && !newFrost && !newWaterOrIce) return false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                // The slot's own item isn't counted as a conflict.
                if (i == getContainerSlot()) continue;
                ItemStack other = container.getItem(i);
                if (newCooling && (other.is(Items.WATER_BUCKET) || TerminalLimits.iceCooling(other) > 0)) return true;
                if (newCooling && TerminalLimits.isFrostUpgrade(other)) return true;
                if (newFrost && TerminalLimits.isCoolingUpgrade(other)) return true;
                if (newWaterOrIce && TerminalLimits.isCoolingUpgrade(other)) return true;
            }
            return false;
        }

        private boolean otherIceInBay(ItemStack stack) {
            // Non-ice cards pass; ice may only join ice of the same item, so two stacks of one ice
            // type are fine but two types are not.
            if (TerminalLimits.iceCooling(stack) == 0) return false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack other = container.getItem(i);
                if (i != getContainerSlot() && TerminalLimits.iceCooling(other) > 0 && !other.is(stack.getItem()))
                    return true;
            }
            return false;
        }

        /** Removed cards are marked inactive. */
        @Override
        public ItemStack remove(int amount) {
            // Water buckets come out one at a time.
            int take = getItem().is(Items.WATER_BUCKET) ? Math.min(1, amount) : amount;
            // Example: asking for 2 water buckets takes 1; other items take the full amount
            // requested.
            ItemStack removed = super.remove(take);
            DigitalUpgradeItem.markInactive(removed);
            return removed;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Hidden-page slots can't be picked up.
            if (!isActive()) return false;
            // A reality intervention card stays put while any interference range or contagion card
            // is in the bay, matching mayPlace's requirement for those cards.
            return !TerminalLimits.isRealityInterventionUpgrade(getItem()) || !dependentInterferenceUpgradeInBay();
        }

        private boolean dependentInterferenceUpgradeInBay() {
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (TerminalLimits.isInterferenceRangeUpgrade(container.getItem(i))
                        || TerminalLimits.isInterferenceContagionUpgrade(container.getItem(i))) return true;
            }
            return false;
        }

        private boolean otherPigmeeInBay(ItemStack stack) {
            boolean newIsNormal = TerminalLimits.isPigmeeFumo(stack);
            boolean newIsHyper = TerminalLimits.isHyperPigmeeFumo(stack);
            if (!newIsNormal && !newIsHyper) return false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                // index is the menu index, equal to the container index here because upgrade slots
                // are added first.
                if (i == index) continue;
                ItemStack other = container.getItem(i);
                if (newIsNormal && TerminalLimits.isHyperPigmeeFumo(other)) return true;
                if (newIsHyper && TerminalLimits.isPigmeeFumo(other)) return true;
            }
            return false;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Water buckets stack to two; capped cards to their cap.
            if (stack.is(Items.WATER_BUCKET)) return 2;
            // Example: a card with cap 1 stacks to one per slot even if the item allows more.
            int cap = TerminalLimits.slotCap(stack);
            return cap > 0 ? Math.min(cap, super.getMaxStackSize(stack)) : super.getMaxStackSize(stack);
        }

        @Override
        public int getMaxStackSize() { // slot-wide fallback; the stack-aware override above governs occupied slots
            // Uses the item currently in the slot.
            int cap = TerminalLimits.slotCap(getItem());
            return cap > 0 ? Math.min(cap, super.getMaxStackSize()) : super.getMaxStackSize();
        }

        private boolean otherSlotHasSameCard(ItemStack stack) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                // Only the item type is compared, so differing components still count as the same
                // card.
                if (i != index && container.getItem(i).is(stack.getItem())) return true;
            }
            return false;
        }
    }
}
