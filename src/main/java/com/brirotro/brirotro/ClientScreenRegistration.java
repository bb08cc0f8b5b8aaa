/*
 * Binds the SOLVING_STATUS_MENU menu type to SolvingStatusScreen, so whenever that menu opens on
 * the client the screen is built from the menu, the player inventory and the title.
 */
package com.brirotro.brirotro;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientScreenRegistration {
    private ClientScreenRegistration() {
    }

    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(
                BriroTro.SOLVING_STATUS_MENU.get(),
                (menu, inventory, title) -> new SolvingStatusScreen(menu, inventory, title));
    }
}
