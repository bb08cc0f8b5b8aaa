// Stand-in for Minecraft's EntityType: an entity kind with its mob category.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(MobCategory.MISC);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(MobCategory.MISC);

    private final MobCategory category;

    /**
     * Holds only the category; Minecraft's types also carry size and factory.
     */
    public EntityType(MobCategory category) {
        this.category = category;
    }

    public MobCategory getCategory() {
        return category;
    }
}
