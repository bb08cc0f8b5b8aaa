/*
 * Adds a render layer to every player skin renderer. The layer draws a fumo item on the player's
 * head when the HYPER_PIGMEE_ON_HEAD or PIGMEE_ON_HEAD attachment is true, and the hyper variant
 * wins when both are set. The two item stacks are looked up by registry id on first use and cached
 * in static fields shared by all layers. When an item is not registered, the cached stack is empty
 * and the layer draws nothing.
 */
package com.brirotro.brirotro;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientPigmeeHeadLayer {
    private static final ResourceLocation PIGMEE_FUMO_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "pigmee_fumo");
    private static final ResourceLocation HYPER_PIGMEE_FUMO_ID =
            ResourceLocation.fromNamespaceAndPath("ae2lt", "hyperdimensional_pigmee_fumo");

    /**
     * A failed lookup stores ItemStack.EMPTY, which is not null, so the registry is not searched
     * again on every frame.
     */
    private static ItemStack cachedFumo = null;
    private static ItemStack cachedHyperFumo = null;

    private ClientPigmeeHeadLayer() {
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            // A skin name with no renderer is skipped rather than given a layer.
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer == null) {
                continue;
            }
            renderer.addLayer(new PigmeeHeadLayer(renderer));
        }
    }

    private static ItemStack fumoStack(boolean hyper) {
        if (hyper) {
            if (cachedHyperFumo == null) {
                cachedHyperFumo = lookup(HYPER_PIGMEE_FUMO_ID);
            }
            return cachedHyperFumo;
        }
        if (cachedFumo == null) {
            cachedFumo = lookup(PIGMEE_FUMO_ID);
        }
        return cachedFumo;
    }

    private static ItemStack lookup(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        // An unknown id yields ItemStack.EMPTY, which render treats as a signal to draw nothing.
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static final class PigmeeHeadLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private PigmeeHeadLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Boolean.TRUE.equals makes a null attachment value count as false.
            boolean hyper = Boolean.TRUE.equals(player.getData(BriroTro.HYPER_PIGMEE_ON_HEAD.get()));
            // The standard flag is read only when hyper is off, so exactly one variant is drawn.
            boolean standard = !hyper
                    && Boolean.TRUE.equals(player.getData(BriroTro.PIGMEE_ON_HEAD.get()));
            if (!hyper && !standard) {
                return;
            }

            var fumo = fumoStack(hyper);
            if (fumo.isEmpty()) {
                return;
            }

            // Push and pop keep the head transforms from leaking into layers rendered after this
            // one.
            pose.pushPose();
            // For babies, the pose is scaled to 0.7 around shifted origins. The second translate
            // runs after the scale, so its 1.0 moves only 0.7 units.
            if (player.isBaby()) {
                pose.translate(0.0F, 0.03125F, 0.0F);
                pose.scale(0.7F, 0.7F, 0.7F);
                pose.translate(0.0F, 1.0F, 0.0F);
            }
            // The pose first follows the head part's rotation, then moves to where head-slot items
            // sit, before rendering in the HEAD display context.
            this.getParentModel().getHead().translateAndRotate(pose);
            CustomHeadLayer.translateToHead(pose, false);
            Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                    .renderItem(player, fumo, ItemDisplayContext.HEAD, false, pose, buffers, light);
            pose.popPose();
        }
    }
}
