/*
 * During client setup, registers the guide through GuideMeCompat only when BriroTro.HAS_GUIDEME is
 * true, so GuideMeCompat is never called otherwise.
 */
package com.brirotro.brirotro;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientGuideRegistration {
    private ClientGuideRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (BriroTro.HAS_GUIDEME) {
            GuideMeCompat.registerGuide();
        }
    }
}
