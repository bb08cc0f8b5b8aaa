/*
 * Defines two client-only key mappings, opening the terminal (semicolon) and locking a target
 * (Tab), under one mod category, and registers them when the mod event bus fires key mapping
 * registration.
 */
package com.brirotro.brirotro;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = BriroTro.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DefenseKeybinds {
    /**
     * Shared category translation key, so both mappings appear together under one heading in the
     * controls screen.
     */
    public static final String CATEGORY = "key.categories." + BriroTro.MOD_ID;
    /**
     * IN_GAME context with no modifier means the binding is only active while no screen is open.
     */
    public static final KeyMapping OPEN_TERMINAL = new KeyMapping(
            "key." + BriroTro.MOD_ID + ".solving_status",
            KeyConflictContext.IN_GAME,
            KeyModifier.NONE,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_SEMICOLON,
            CATEGORY
    );

    /**
     * Same context, modifier and category as OPEN_TERMINAL; only the default key differs.
     */
    public static final KeyMapping LOCK_TARGET = new KeyMapping(
            "key." + BriroTro.MOD_ID + ".lock_target",
            KeyConflictContext.IN_GAME,
            KeyModifier.NONE,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB,
            CATEGORY
    );

    private DefenseKeybinds() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TERMINAL);
        event.register(LOCK_TARGET);
    }
}
