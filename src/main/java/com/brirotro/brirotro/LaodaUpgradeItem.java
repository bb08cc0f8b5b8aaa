/*
 * Adds nothing to Item; the constructor forwards its properties unchanged.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class LaodaUpgradeItem extends Item {
    public LaodaUpgradeItem(Properties properties) {
        super(properties);
    }
}
