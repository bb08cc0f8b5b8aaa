package com.brirotro.brirotro;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Server-authoritative helpers for the bind epoch stored on each player. */
final class TerminalBindingState {
    private static final String EPOCH_KEY = BriroTro.MODID + ":bind_epoch";

    private TerminalBindingState() {
    }

    private static CompoundTag persistedTag(ServerPlayer player) {
        // The PlayerPersisted sub-tag of the player's persistent data, created when missing.
        CompoundTag root = player.getPersistentData();
        // The epoch lives in the PlayerPersisted sub-tag, which is created empty the first time it
        // is needed.
        if (root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            return root.getCompound("PlayerPersisted");
        }
        CompoundTag persisted = new CompoundTag();
        root.put("PlayerPersisted", persisted);
        return persisted;
    }

    /** Reads the binding epoch, moving a value stored directly in the persistent data root into PlayerPersisted. */
    static int epoch(ServerPlayer player) {
        CompoundTag persisted = persistedTag(player);
        if (persisted.contains(EPOCH_KEY, Tag.TAG_INT)) return persisted.getInt(EPOCH_KEY);
        CompoundTag root = player.getPersistentData();
        if (root.contains(EPOCH_KEY, Tag.TAG_INT)) {
            int epoch = root.getInt(EPOCH_KEY);
            persisted.putInt(EPOCH_KEY, epoch);
            root.remove(EPOCH_KEY);
            return epoch;
        }
        // A player with no stored epoch starts at 0, so the first nextEpoch returns 1.
        return 0;
    }

    /** Advances the epoch, so bindings carrying an older epoch are no longer active. */
    static int nextEpoch(ServerPlayer player) {
        int epoch = epoch(player) + 1;
        persistedTag(player).putInt(EPOCH_KEY, epoch);
        return epoch;
    }

    static boolean isActive(ServerPlayer player, CpuBinding binding) {
        // Both owner and epoch must match; any older epoch is inactive.
        return binding.owner().equals(player.getUUID()) && binding.epoch() == epoch(player);
    }

    /** Returns the stack's binding if it is active; a stale binding owned by this player is removed. */
    static CpuBinding activeOrClear(ServerPlayer player, ItemStack stack) {
        CpuBinding binding = stack.get(BriroTro.BINDING.get());
        if (binding == null) return null;
        if (isActive(player, binding)) return binding;
        // A stale binding owned by another player is left on the stack and is only not returned.
        if (binding.owner().equals(player.getUUID())) {
            stack.remove(BriroTro.BINDING.get());
        }
        return null;
    }
}
