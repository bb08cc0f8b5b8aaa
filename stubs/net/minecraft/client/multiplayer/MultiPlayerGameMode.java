// Stand-in for Minecraft's MultiPlayerGameMode: records menu button clicks and hands them to the server player's open menu.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class MultiPlayerGameMode {
    public final List<ButtonClick> buttonClicks = new ArrayList<>();

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new ButtonClick(containerId, buttonId));
        // Handled at once in-process, whereas Minecraft sends a packet to the server.
        ServerPlayer player = PacketDistributor.serverPlayer();
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId
                && player.containerMenu.stillValid(player) && player.containerMenu.clickMenuButton(player, buttonId)) {
            player.containerMenu.broadcastChanges();
        }
    }

    public record ButtonClick(int containerId, int buttonId) {
    }
}
