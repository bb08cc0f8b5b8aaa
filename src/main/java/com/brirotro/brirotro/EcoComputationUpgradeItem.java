/*
 * A bare Item subclass: the constructor passes properties up unchanged.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class EcoComputationUpgradeItem extends Item {
    public EcoComputationUpgradeItem(Properties properties) {
        super(properties);
    }
}
