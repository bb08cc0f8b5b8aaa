// Stand-in for Minecraft's ModelPart: a posed model bone.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        // Angles only sum, unlike Minecraft's matrix rotation.
        pose.rotate(xRot, yRot, zRot);
    }
}
