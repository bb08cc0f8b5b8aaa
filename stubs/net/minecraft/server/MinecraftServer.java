// Stand-in for Minecraft's MinecraftServer: levels by dimension, the player list, recipes, the start and a tick that posts the tick events.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager = new RecipeManager();
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() {
    };
    private final List<ClientCopy> clientCopies = new ArrayList<>();

    public MinecraftServer() {
        createLevel(Level.OVERWORLD);
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    public void linkClientCopy(ServerPlayer viewer, Entity serverEntity, Entity clientEntity) {
        clientCopies.add(new ClientCopy(viewer, serverEntity, clientEntity));
    }

    public void start() {
        // Only posts ServerStartedEvent; no level loading or startup steps run before it, unlike
        // Minecraft.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            if (player.containerMenu != null) {
                player.containerMenu.broadcastChanges();
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ClientCopy copy : clientCopies) {
            for (Map.Entry<AttachmentType<?>, Object> entry : copy.serverEntity().attachments.entrySet()) {
                // Attachment values reach the client copy by a direct map write after the tick,
                // where NeoForge sends a packet.
                if (entry.getKey().shouldSyncTo(copy.serverEntity(), copy.viewer())) {
                    copy.clientEntity().attachments.put(entry.getKey(), entry.getKey().sent(entry.getValue()));
                }
            }
        }
    }

    private record ClientCopy(ServerPlayer viewer, Entity serverEntity, Entity clientEntity) {
    }
}
