/*
 * Keeps client-side vision clear while the local player's DARK_VISION_ACTIVE attachment is true.
 * On each client tick it removes darkness and blindness and keeps a hidden night-vision instance
 * topped up. When the flag turns false, it removes that hidden instance. injectedPlayerId records
 * which player received the effect, so cleanup touches only that player. It is cleared whenever no
 * player is present. Every change is made on the client's player object only.
 */
package com.brirotro.brirotro;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "brirotro", value = Dist.CLIENT)
public final class ClientDarkVisionHandler {
    private static final int NIGHT_VISION_DURATION_TICKS = 72_000;
    private static final int NIGHT_VISION_REFRESH_INTERVAL_TICKS = 1_200;
    /**
     * 72000 - 1200 = 70800, and duration counts down, so an injected instance is re-added once
     * 1200 ticks have passed since it was last applied.
     */
    private static final int NIGHT_VISION_REFRESH_THRESHOLD =
            NIGHT_VISION_DURATION_TICKS - NIGHT_VISION_REFRESH_INTERVAL_TICKS;

    /**
     * Null means no hidden instance is currently tracked as added by this handler.
     */
    private static UUID injectedPlayerId;

    private ClientDarkVisionHandler() {
    }

    private static boolean isDarkVisionActive() {
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        return player != null
                && Boolean.TRUE.equals(player.getData(BriroTro.DARK_VISION_ACTIVE));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        if (player == null) {
            injectedPlayerId = null;
            return;
        }

        if (!isDarkVisionActive()) {
            if (injectedPlayerId != null && injectedPlayerId.equals(player.getUUID())) {
                var current = player.getEffect(MobEffects.NIGHT_VISION);
                // Only an instance with the hidden flag set is removed, so night vision that shows
                // an icon survives cleanup.
                if (current != null && ClientDarkVisionEffectExtensions.isHiddenInjectedInstance(current)) {
                    player.removeEffect(MobEffects.NIGHT_VISION);
                }
                injectedPlayerId = null;
            }
            return;
        }

        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.BLINDNESS);

        var current = player.getEffect(MobEffects.NIGHT_VISION);
        // A missing, aging or visible night-vision instance all trigger a re-add, so visible night
        // vision is replaced by the hidden one while the flag is on.
        var shouldRefresh = current == null
                || current.getDuration() < NIGHT_VISION_REFRESH_THRESHOLD
                || !ClientDarkVisionEffectExtensions.isHiddenInjectedInstance(current);
        if (shouldRefresh) {
            // Amplifier 0 with ambient true, particles false and icon false is the combination
            // isHiddenInjectedInstance tests for.
            player.forceAddEffect(new MobEffectInstance(
                    MobEffects.NIGHT_VISION,
                    NIGHT_VISION_DURATION_TICKS,
                    0,
                    true,
                    false,
                    false), null);
        }
        injectedPlayerId = player.getUUID();
    }
}
