// Stand-in for Minecraft's ServerPlayer: a player on the server with its server, level and recorded connection.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public double lastDamageIndicatorX;
    public double lastDamageIndicatorZ;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Opens the menu; the client whose player has this UUID gets its copy of the menu and the registered screen. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        // Unlike Minecraft, which sends an open-screen packet through the connection, this stub
        // sends none and builds the screen straight on the local client.
        Minecraft client = Minecraft.getInstance();
        if (id.isPresent() && client.player != null && client.player.getUUID().equals(getUUID())) {
            MenuScreens.create(containerMenu.getType(), client, id.getAsInt(), provider.getDisplayName());
            if (client.player.containerMenu != null && client.player.containerMenu.containerId == id.getAsInt()) {
                containerMenu.setClientCopy(client.player.containerMenu);
            }
            containerMenu.broadcastChanges();
        }
        return id;
    }

    public void indicateDamage(double x, double z) {
        this.lastDamageIndicatorX = x;
        this.lastDamageIndicatorZ = z;
    }
}
