/*
 * Only passes its properties on to Item, with no added behaviour.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class FrostUpgradeItem extends Item {
    public FrostUpgradeItem(Properties properties) {
        super(properties);
    }
}
