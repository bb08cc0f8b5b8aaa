// The example run: a server with one player, printing what the mod registered; with the argument client, also the client's key mappings.
package stubhost;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class Example {
    private Example() {}

    static void run(String[] args) {
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Example"));
        server.getPlayerList().addPlayer(player);
        server.tickServer();
        System.out.println("Server running with " + server.getPlayerList().getPlayers().size() + " player: "
                + player.getGameProfile().getName());
        for (var tab : CreativeTabs.CONTENTS.entrySet()) {
            ResourceKey<CreativeModeTab> key = tab.getKey();
            System.out.println("Creative tab " + key.location() + ":");
            for (ItemStack stack : tab.getValue()) {
                System.out.println("  " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        System.out.println("Listeners:");
        Launcher.LISTENERS.forEach(line -> System.out.println("  " + line));
        System.out.println("Payload types:");
        PayloadRegistrar.serverboundTypes().forEach(type -> System.out.println("  " + type.id()));
        if (Launcher.dist == Dist.CLIENT) {
            System.out.println("Key mappings:");
            ClientBoot.keyMappings.mappings.forEach(key -> System.out.println("  " + key.getName() + " = key code "
                    + key.getDefaultKey().getValue() + " in " + key.getCategory()));
        }
    }
}
