/*
 * When client resource pack finders are collected, registers the pack found under
 * resourcepacks/legacy_textures in the brirotro namespace as a built-in pack.
 */
package com.brirotro.brirotro;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientResourcePacks {
    private ClientResourcePacks() {
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The same event also fires for data packs, which this pack does not supply.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }

        // The literal component is the title shown in the pack list. Position TOP places the pack
        // above the others, so its textures take precedence.
        event.addPackFinders(
                ResourceLocation.fromNamespaceAndPath("brirotro", "resourcepacks/legacy_textures"),
                PackType.CLIENT_RESOURCES,
                Component.literal("应用专防神人材质"),
                PackSource.BUILT_IN,
                false,
                Pack.Position.TOP);
    }
}
