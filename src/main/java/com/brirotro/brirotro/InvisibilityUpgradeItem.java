/*
 * An Item subclass whose constructor just hands its properties to Item.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class InvisibilityUpgradeItem extends Item {
    public InvisibilityUpgradeItem(Properties properties) {
        super(properties);
    }
}
