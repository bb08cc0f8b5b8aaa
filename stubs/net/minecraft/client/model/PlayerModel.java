// Stand-in for Minecraft's PlayerModel: the player model with its head bone.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    private final ModelPart head = new ModelPart();

    public ModelPart getHead() {
        return head;
    }
}
