/*
 * Hides the night-vision effect from the inventory and on-screen effect lists, but only for
 * instances that are ambient, have particles off and have no icon. ClientDarkVisionHandler adds
 * night vision with exactly these flags, so its effect stays out of sight while night vision with
 * other flags is still listed. Registration runs once, on the mod bus and on the client only.
 */
package com.brirotro.brirotro;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientDarkVisionEffectExtensions {
    private ClientDarkVisionEffectExtensions() {
    }

    /**
     * All three flags must match, so night vision with a visible icon or with particles on is
     * never treated as hidden.
     */
    static boolean isHiddenInjectedInstance(MobEffectInstance instance) {
        return instance.isAmbient()
                && !instance.isVisible()
                && !instance.showIcon();
    }

    private static final IClientMobEffectExtensions HIDDEN_ONLY = new IClientMobEffectExtensions() {
        @Override
        public boolean isVisibleInInventory(MobEffectInstance instance) {
            return !isHiddenInjectedInstance(instance);
        }

        @Override
        public boolean isVisibleInGui(MobEffectInstance instance) {
            return !isHiddenInjectedInstance(instance);
        }
    };

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // The extension is bound to night vision alone, so other effects keep their default
        // visibility.
        event.registerMobEffect(HIDDEN_ONLY, MobEffects.NIGHT_VISION.value());
    }
}
