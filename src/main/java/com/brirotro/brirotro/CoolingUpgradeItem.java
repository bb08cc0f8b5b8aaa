/*
 * An Item subclass that only passes its properties up to Item and adds nothing else.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class CoolingUpgradeItem extends Item {
    public CoolingUpgradeItem(Properties properties) {
        super(properties);
    }
}
