package com.brirotro.brirotro;

import java.util.List;
import java.util.UUID;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.block.crafting.CraftingUnitBlock;
import appeng.block.crafting.CraftingUnitType;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import stubhost.Launcher;

/** A booted mod in a fresh stand-in server: one player, native AE2 CPUs, terminals and cards. */
class TestWorld {
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;
    private int freshCpus;

    TestWorld() {
        Launcher.boot(Dist.CLIENT);
        server = new MinecraftServer();
        level = server.overworld();
        player = addPlayer("Steve");
        PacketDistributor.setServerPlayer(player);
    }

    ServerPlayer addPlayer(String name) {
        ServerPlayer added = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().addPlayer(added);
        return added;
    }

    /** A formed, active native CPU of one storage block and one accelerator block, on its own grid. */
    CraftingCPUCluster nativeCpu(BlockPos pos, long storageBytes, int threads) {
        CraftingCPUCluster cluster = new CraftingCPUCluster();
        Grid grid = new Grid();
        cluster.setGrid(grid);
        ((CraftingService) grid.getCraftingService()).addCpu(cluster);
        addUnit(cluster, pos, new CraftingUnitType(storageBytes, 0));
        addUnit(cluster, pos.above(), new CraftingUnitType(0, threads));
        cluster.setActive(true);
        return cluster;
    }

    private void addUnit(CraftingCPUCluster cluster, BlockPos pos, CraftingUnitType type) {
        CraftingBlockEntity entity = new CraftingBlockEntity(pos, new CraftingUnitBlock(type).defaultBlockState());
        cluster.addBlockEntity(entity);
        entity.setFormed(true);
        level.setBlockEntity(entity);
    }

    /** A terminal in the player's offhand with the given FE and cards. */
    ItemStack terminal(ServerPlayer holder, int energy, ItemLike... cards) {
        ItemStack terminal = new ItemStack(BriroTro.DEFENSE_TERMINAL.get());
        install(terminal, cards);
        new TerminalEnergy(terminal).receiveEnergy(energy, false);
        holder.getInventory().offhand.set(0, terminal);
        return terminal;
    }

    static void install(ItemStack terminal, ItemLike... cards) {
        List<ItemStack> stacks = new java.util.ArrayList<>(BriroTro.readUpgradeCards(terminal));
        int slot = 0;
        for (ItemLike card : cards) {
            while (!stacks.get(slot).isEmpty()) {
                slot++;
            }
            stacks.set(slot, new ItemStack(card));
        }
        BriroTro.writeUpgradeCards(terminal, stacks);
    }

    /** Right-clicks a block with the stack, as the game posts it; returns the event. */
    PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer clicker, BlockPos pos, ItemStack held) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(clicker, pos, held));
    }

    /** Binds a terminal with the cards to a fresh native CPU at pos. */
    ItemStack boundTerminal(BlockPos pos, long storageBytes, int threads, int energy, ItemLike... cards) {
        nativeCpu(pos, storageBytes, threads);
        ItemStack terminal = terminal(player, energy, cards);
        rightClick(player, pos, terminal);
        return terminal;
    }

    /** The client of the world's player: a LocalPlayer (its synced attachments copied on each tick), level and game mode. */
    net.minecraft.client.player.LocalPlayer client() {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        minecraft.level = new net.minecraft.client.multiplayer.ClientLevel(level.dimension());
        minecraft.player = new net.minecraft.client.player.LocalPlayer(minecraft.level, player.getGameProfile());
        minecraft.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        minecraft.setScreen(null);
        server.linkClientCopy(player, player, minecraft.player);
        return minecraft.player;
    }

    /** A terminal holder bound to a CPU of its own. */
    record Bound(ServerPlayer player, ItemStack terminal, CraftingCPUCluster cpu) {
        int energy() {
            return new TerminalEnergy(terminal).getEnergyStored();
        }

        long heat() {
            return DefenseShield.terminalHeat(player, terminal);
        }

        void hit(float amount) {
            TestWorld.hit(player, amount);
        }

        int pending() {
            return DefenseShield.getPendingBytes(player);
        }

        int countdown() {
            return DefenseShield.getShieldStatus(player).countdownTicks();
        }

        long count(ItemLike item) {
            return BriroTro.readUpgradeCards(terminal).stream().filter(card -> card.is(item.asItem())).count();
        }
    }

    /** A new player whose terminal, with the FE and cards, is bound to a fresh 1 MiB / 16-thread CPU (a 12-point pool), ticked once. */
    Bound bound(int energy, ItemLike... cards) {
        ServerPlayer holder = addPlayer("P" + ++freshCpus);
        BlockPos pos = new BlockPos(10 * freshCpus, 64, 400);
        CraftingCPUCluster cpu = nativeCpu(pos, 1 << 20, 16);
        ItemStack terminal = terminal(holder, energy, cards);
        rightClick(holder, pos, terminal);
        tick(1);
        return new Bound(holder, terminal, cpu);
    }

    /** A fresh magic hit, past the invulnerability of the one before. */
    static void hit(ServerPlayer player, float amount) {
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().magic(), amount);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    static String lastMessage(ServerPlayer player) {
        return player.clientMessages.getLast().message().getString();
    }

    /** An AE2 crafting plan of the given size, for a defense processor. */
    static ICraftingPlan plan(long bytes) {
        return new ICraftingPlan() {
            @Override
            public GenericStack finalOutput() {
                return new GenericStack(AEItemKey.of(BriroTro.DEFENSE_PROCESSOR.get()), 1);
            }

            @Override
            public long bytes() {
                return bytes;
            }
        };
    }

    static Item item(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(id));
    }
}
