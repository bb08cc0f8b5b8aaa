/*
 * Routes client input and GUI events through ClientTargetLockOverlay, which holds the target-lock
 * state that this class only reads. It ticks the overlay after each client tick. It cancels the
 * tab-list layer while the overlay owns the Tab key, and cancels the crosshair when the overlay
 * asks for it. A qualifying right click becomes a StartRealityInterventionPayload sent to the
 * server.
 */
package com.brirotro.brirotro;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ClientTargetLockEvents {
    private ClientTargetLockEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientTargetLockOverlay.tick();
    }

    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Cancelling the Pre event skips drawing that layer for the current frame only.
        if (event.getName().equals(VanillaGuiLayers.TAB_LIST)
                && ClientTargetLockOverlay.ownsTabKey()) {
            event.setCanceled(true);
            return;
        }
        if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                && ClientTargetLockOverlay.shouldHideCrosshair()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        var minecraft = Minecraft.getInstance();
        // Only a press, not a release, counts, and only with no screen open, so clicks inside
        // menus are never intercepted.
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                && event.getAction() == GLFW.GLFW_PRESS
                && minecraft.screen == null
                && ClientTargetLockOverlay.ownsTabKey()
                && ClientTargetLockOverlay.canStartIntervention()) {
            // Cancelling stops the normal right-click use. The payload carries the locked target's
            // UUID and the health the overlay reports at click time.
            event.setCanceled(true);
            PacketDistributor.sendToServer(new StartRealityInterventionPayload(
                    ClientTargetLockOverlay.lockedTarget().getUUID(),
                    ClientTargetLockOverlay.lockedHealth()));
        }
    }
}
