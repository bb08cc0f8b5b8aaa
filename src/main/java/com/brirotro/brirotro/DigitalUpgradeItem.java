/*
 * Flags digital upgrade stacks as active by storing custom model data 1 on them, clears that flag,
 * and reads it back, so the stack itself carries the active state.
 */
package com.brirotro.brirotro;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

public class DigitalUpgradeItem extends Item {
    /**
     * The one custom model data value that counts as active; isActive compares against exactly
     * this value.
     */
    static final int ACTIVE_MODEL = 1;

    public DigitalUpgradeItem(Properties properties) {
        super(properties);
    }

    static void markActive(ItemStack stack) {
        // Guarded so stacks that are not digital upgrades are never tagged.
        if (TerminalLimits.isDigitalUpgrade(stack)) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(ACTIVE_MODEL));
        }
    }

    static void markInactive(ItemStack stack) {
        // Removes the component only when it holds ACTIVE_MODEL, so any other custom model value
        // on the stack is left alone.
        if (TerminalLimits.isDigitalUpgrade(stack) && isActive(stack)) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
        }
    }

    static boolean isActive(ItemStack stack) {
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // A stack with no custom model data reads as inactive.
        return data != null && data.value() == ACTIVE_MODEL;
    }
}
