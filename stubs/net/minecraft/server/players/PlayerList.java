// Stand-in for Minecraft's PlayerList: the players online on a server; removal posts the logout event.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void addPlayer(ServerPlayer player) {
        // Only lists the player and adds it to its level if absent; no join packets go out, unlike
        // Minecraft's placeNewPlayer.
        players.add(player);
        if (player.level().getEntity(player.getUUID()) != player) {
            player.level().addFreshEntity(player);
        }
    }

    public void removePlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }
}
