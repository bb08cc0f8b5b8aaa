// Stand-in for Minecraft's CustomHeadLayer: the worn-item head offset.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

public class CustomHeadLayer {
    /**
     * Unlike Minecraft, this omits the 180-degree Y rotation.
     */
    public static void translateToHead(PoseStack pose, boolean villager) {
        pose.translate(0.0F, -0.25F, 0.0F);
        pose.scale(0.625F, -0.625F, -0.625F);
        if (villager) {
            pose.translate(0.0F, 0.1875F, 0.0F);
        }
    }
}
