/*
 * On each client tick, asks the server to open the terminal if the open-terminal key was pressed
 * at least once since the last tick.
 */
package com.brirotro.brirotro;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DefenseKeyPressHandler {
    private DefenseKeyPressHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Nothing is sent while no local player exists, and clicks stay queued until one does.
        if (Minecraft.getInstance().player == null) return;

        boolean pressed = false;
        // All queued clicks are drained so several presses in one tick send a single packet and
        // none carry over to the next tick.
        while (DefenseKeybinds.OPEN_TERMINAL.consumeClick()) {
            pressed = true;
        }
        if (pressed) {
            PacketDistributor.sendToServer(new OpenTerminalPayload());
        }
    }
}
