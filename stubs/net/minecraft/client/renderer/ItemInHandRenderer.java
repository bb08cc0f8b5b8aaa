// Stand-in for Minecraft's ItemInHandRenderer: records the items rendered on entities.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public final List<RenderedItem> rendered = new ArrayList<>();

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        // Records the call instead of drawing like Minecraft; ignores hand, pose, buffers and
        // light.
        rendered.add(new RenderedItem(entity, stack, context));
    }

    public record RenderedItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context) {
    }
}
