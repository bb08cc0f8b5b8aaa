// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, carried stack, clicks (pickup, quick move, hotbar swap) and syncing to a linked client copy.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private AbstractContainerMenu clientCopy;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Links the client copy of this menu; broadcastChanges then copies data slots (whole, as NeoForge sends those past 16 bits) and slot stacks to it. */
    public void setClientCopy(AbstractContainerMenu clientCopy) {
        this.clientCopy = clientCopy;
    }

    public void broadcastChanges() {
        if (clientCopy == null) return;
        for (int d = 0; d < dataSlots.size() && d < clientCopy.dataSlots.size(); d++) {
            ContainerData from = dataSlots.get(d);
            ContainerData to = clientCopy.dataSlots.get(d);
            for (int i = 0; i < from.getCount() && i < to.getCount(); i++) to.set(i, from.get(i));
        }
        for (int i = 0; i < slots.size() && i < clientCopy.slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            Slot target = clientCopy.slots.get(i);
            if (!ItemStack.matches(stack, target.getItem())) target.container.setItem(target.getContainerSlot(), stack.copy());
        }
        clientCopy.setCarried(carried.copy());
    }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ignores any slot id outside the slot list, so the outside click that drops the carried
        // stack in Minecraft does nothing here.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (type) {
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && slot.getItem().is(moved.getItem())) moved = quickMoveStack(player, slotId);
            }
            case PICKUP -> pickup(slot, button, player);
            case SWAP -> swap(slot, button, player);
        }
    }

    /**
     * Skips the item hooks Minecraft runs before these rules, through which an item such as a
     * bundle handles the click itself.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) return;
            int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.setByPlayer(carried.split(amount));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                ItemStack taken = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                setCarried(taken);
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                    if (amount > 0) {
                        carried.shrink(amount);
                        inSlot.grow(amount);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = inSlot;
                    slot.setByPlayer(carried);
                    setCarried(previous);
                    slot.onTake(player, previous);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                if (room > 0) {
                    ItemStack taken = slot.remove(Math.min(room, inSlot.getCount()));
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
    }

    private void swap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack hotbar = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (hotbar.isEmpty() && inSlot.isEmpty()) return;
        if (hotbar.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            ItemStack taken = slot.remove(inSlot.getCount());
            inventory.setItem(button, taken);
            slot.onTake(player, taken);
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(hotbar)) return;
            int max = slot.getMaxStackSize(hotbar);
            if (hotbar.getCount() > max) {
                slot.setByPlayer(hotbar.split(max));
                inventory.setChanged();
            } else {
                inventory.setItem(button, ItemStack.EMPTY);
                slot.setByPlayer(hotbar);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hotbar) && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) {
            inventory.setItem(button, inSlot);
            slot.setByPlayer(hotbar);
            slot.onTake(player, inSlot);
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !slot.mayPlace(stack) || !ItemStack.isSameItemSameComponents(target, stack)) continue;
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
                if (amount > 0) {
                    target.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // Keeps filling empty slots until the stack runs out, unlike Minecraft, which fills only
        // the first empty slot per call.
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.setByPlayer(stack.split(amount));
            moved = true;
        }
        return moved;
    }
}
