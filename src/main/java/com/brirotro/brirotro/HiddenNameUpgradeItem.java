package com.brirotro.brirotro;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class HiddenNameUpgradeItem extends Item {
    // Two full-width spaces put before the name.
    private static final String HIDDEN_PREFIX = "\u3000\u3000";

    public HiddenNameUpgradeItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The prefix is a literal, not translated, so every language shows the two full-width
        // spaces before the translated name.
        return Component.literal(HIDDEN_PREFIX).append(super.getName(stack));
    }
}
