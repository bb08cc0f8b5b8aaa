/*
 * Forwards its properties to Item and adds no behaviour of its own.
 */
package com.brirotro.brirotro;

import net.minecraft.world.item.Item;

public class DefenseTerminalItem extends Item {
    public DefenseTerminalItem(Properties properties) {
        super(properties);
    }
}
