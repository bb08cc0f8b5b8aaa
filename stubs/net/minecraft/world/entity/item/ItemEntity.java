// Stand-in for Minecraft's ItemEntity: an item stack lying in the world with a pickup delay; damage the item's canBeHurtBy and the stack's fire resistance accept destroys it.
package net.minecraft.world.entity.item;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private float health = 5.0F;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.width = 0.25F;
        this.height = 0.25F;
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setPickUpDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (item.isEmpty() || !item.getItem().canBeHurtBy(item, source) || !item.canBeHurtBy(source)) {
            return false;
        }
        health -= amount;
        if (health <= 0.0F) {
            discard();
        }
        return true;
    }
}
