/*
 * Checks the client side against stubbed Minecraft classes: key mappings, the status menu screen,
 * the HUD layer, the energy tooltip and slot bar, hidden night vision, the head layer, packs, the
 * guide and a JEI removal. Rendering is checked by looking for exact fill rectangles, strings and
 * blits that the stub GuiGraphics records, so moving a coordinate, changing a colour or renaming a
 * translation key breaks these asserts. TestWorld keeps a server side, and w.client() sets up the
 * local player. Synced attachments are then set directly on that player to choose what is drawn.
 * Translated text is compared as its key followed by its arguments in brackets.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;
import guideme.Guide;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.MultiPlayerGameMode.ButtonClick;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import stubhost.ClientBoot;

/** The client jobs: J25-J28, J30-J35. */
class ClientJobsTest {
    /**
     * mc is the Minecraft.getInstance() singleton, while w is a fresh world for each test.
     */
    private final TestWorld w = new TestWorld();
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * True only when a fill with exactly these corners and this colour was recorded, so a
     * one-pixel shift fails.
     */
    private static boolean filled(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        return g.fills.contains(new GuiGraphics.Fill(x1, y1, x2, y2, color));
    }

    /**
     * True when any recorded string matches both text and colour.
     */
    private static boolean wrote(GuiGraphics g, String text, int color) {
        return g.strings.stream().anyMatch(s -> s.text().equals(text) && s.color() == color);
    }

    @Test
    void keyMappingsAreRegistered() {
        var mappings = ClientBoot.keyMappings.mappings;
        assertEquals(List.of(DefenseKeybinds.OPEN_TERMINAL, DefenseKeybinds.LOCK_TARGET), mappings);
        // Default keys are semicolon and Tab, in the same order as the mappings.
        assertEquals(List.of(GLFW.GLFW_KEY_SEMICOLON, GLFW.GLFW_KEY_TAB),
                mappings.stream().map(m -> m.getDefaultKey().getValue()).toList());
        assertTrue(mappings.stream().allMatch(m -> m.getCategory().equals("key.categories.brirotro")));
    }

    @Test
    void menuTypeOpensTheStatusScreen() {
        assertTrue(ClientBoot.menuScreens.screens.containsKey(BriroTro.SOLVING_STATUS_MENU.get()));
        w.client();
        MenuScreens.create(BriroTro.SOLVING_STATUS_MENU.get(), mc, 7, Component.literal("status"));
        assertInstanceOf(SolvingStatusScreen.class, mc.screen);
        // The opened screen's menu becomes the player's container, with the id passed to create.
        assertEquals(7, mc.player.containerMenu.containerId);
    }

    @Test
    void solvingHudDrawsPercentBarAndCountdownAboveChat() {
        LocalPlayer player = w.client();
        var order = new ArrayList<>(mc.gui.layers.keySet());
        // The HUD layer must come directly after chat in the layer order.
        assertEquals(order.indexOf(VanillaGuiLayers.CHAT) + 1,
                order.indexOf(ResourceLocation.fromNamespaceAndPath("brirotro", "solving_hud")));
        // A 5-point hit and one tick make the server state, carried through the attachment codec,
        // show up on the client player.
        w.boundTerminal(new BlockPos(0, 64, 0), 65536, 4, 0);
        w.player.hurt(w.player.damageSources().magic(), 5);
        w.tick(1);
        SolvingHudState synced = player.getData(BriroTro.SOLVING_HUD.get());
        assertEquals(w.player.getData(BriroTro.SOLVING_HUD.get()), synced, "the server's state, through its codec");
        assertEquals(5 * 8192, synced.pending());
        int red = 0xFFFF4149;
        // With IDLE set, no fill may use the test's red.
        player.setData(BriroTro.SOLVING_HUD.get(), SolvingHudState.IDLE);
        assertTrue(mc.gui.render(partial -> 0).fills.stream().noneMatch(f -> f.color() == red));

        // 512 of 1024 gives the 50% label and a bar 56 pixels wide starting at x 2.
        player.setData(BriroTro.SOLVING_HUD.get(), new SolvingHudState(512, 1024, 47, 0));
        GuiGraphics g = mc.gui.render(partial -> 0);
        // Each element checked below is placed relative to this line, 39 pixels above the bottom
        // of the GUI.
        int banner = g.guiHeight() - 39;
        assertTrue(filled(g, 92, banner, 96, banner + 1, red), "top of the 5 of 50%");
        assertTrue(filled(g, 2, banner + 12, 2 + 56, banner + 13, red), "half-filled bar");
        assertTrue(filled(g, 78, banner + 26, 82, banner + 27, red), "first digit of 02:35");
        assertTrue(filled(g, 92, banner + 28, 93, banner + 29, red), "colon of 02:35");
    }

    @Test
    void statusScreenDrawsBackgroundBarLinesAndSendsPageClicks() {
        w.client();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The bound CPU's block is swapped for this id before the screen opens, and the id is
        // registered only when absent.
        ResourceLocation blockId = ResourceLocation.parse("ae2lt:test_crafting_storage");
        if (!BuiltInRegistries.BLOCK.containsKey(blockId)) {
            Registry.register(BuiltInRegistries.BLOCK, blockId, new Block());
        }
        w.boundTerminal(pos, 16 * 1024, 4, 100_000);
        w.level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(blockId).defaultBlockState());
        TerminalMenuTest.pressOpenKey();
        var screen = (SolvingStatusScreen) mc.screen;
        var client = (SolvingStatusMenu) mc.player.containerMenu;
        GuiGraphics g = new GuiGraphics(mc.guiWidth, mc.guiHeight);
        screen.render(g, 0, 0, 0);
        assertEquals(0xC0101010, g.fills.getFirst().color(), "one dimmed, blurred background under the GUI");
        // The GUI is 177 × 224, centred, and drawn from a 256 × 256 texture.
        int left = (mc.guiWidth - 177) / 2, top = (mc.guiHeight - 224) / 2;
        assertEquals(new GuiGraphics.Blit(ResourceLocation.parse("brirotro:textures/gui/ae2lt_upgrade_card_gui.png"),
                left, top, 0, 0, 177, 224, 256, 256), g.blits.getFirst());
        assertTrue(wrote(g, "screen.brirotro.solving_idle", 0xFF1E7A32));

        ContainerData data = client.getData();
        // Three loads out of 1000, each paired with the bar colour it must use.
        int[][] loads = {{600, 0xFFDC3333}, {400, 0xFFFFCC00}, {100, 0xFF3E9E52}};
        for (int[] load : loads) {
            // Seven synced words: load, total 1000, −1 (shown as ∞), a countdown word, 0, overload
            // bytes (2048 only at load 100, shown as 2.0 KB) and 4, which makes the label show.
            int[] words = {load[0], 1000, -1, load[0] == 600 ? 40 : 60, 0, load[0] == 100 ? 2048 : 0, 4};
            for (int i = 0; i < words.length; i++) {
                data.set(i, words[i]);
            }
            g = new GuiGraphics(mc.guiWidth, mc.guiHeight);
            screen.render(g, 0, 0, 0);
            // Bar width is the load's share of 161 pixels, rounded: 600 gives 97, 400 gives 64 and
            // 100 gives 16.
            int fill = Math.round(load[0] / 1000f * 161);
            assertTrue(filled(g, left + 8, top + 85, left + 8 + fill, top + 93, load[1]), "bar at " + load[0]);
            assertTrue(wrote(g, "screen.brirotro.solving_progress[" + load[0] + " B, 1000 B]", 0xFF1A1A22));
            assertTrue(wrote(g, "screen.brirotro.solving_stats[∞, 1000 B]", 0xFF1E7A32));
            assertEquals(load[0] == 100, wrote(g, "screen.brirotro.solving_overload_storage[2.0 KB]", 0xFF8A6A00));
            assertFalse(g.strings.stream().anyMatch(s -> s.text().startsWith("screen.brirotro.solving_overload_parallel")));
            // Countdown words 40 and 60 show as 2.0 and 3.0; the 600 case, with 40, uses a
            // different colour.
            assertTrue(load[0] == 600 ? wrote(g, "screen.brirotro.solving_countdown[2.0]", 0xFFA8321E)
                    : wrote(g, "screen.brirotro.solving_countdown[3.0]", 0xFF1A1A22));
            assertTrue(g.blits.stream().anyMatch(b -> b.texture().getPath().equals("textures/gui/aelis_label.png")));
            // Once the words are set, the first blit is the plain upgrade card texture instead of
            // the one drawn while idle.
            assertEquals("textures/gui/upgrade_card_gui.png", g.blits.getFirst().texture().getPath());
        }
        // Setting word 6 to 0 hides the label.
        data.set(6, 0);
        g = new GuiGraphics(mc.guiWidth, mc.guiHeight);
        screen.render(g, 0, 0, 0);
        assertFalse(g.blits.stream().anyMatch(b -> b.texture().getPath().equals("textures/gui/aelis_label.png")));

        // Two points inside the page buttons report handled and send ids 1 and then 0, while x 154
        // at y 73 misses and sends nothing.
        assertTrue(screen.mouseClicked(left + 157, top + 73, 0));
        assertTrue(screen.mouseClicked(left + 142 + 11, top + 84, 0));
        assertFalse(screen.mouseClicked(left + 142 + 12, top + 73, 0));
        assertEquals(List.of(new ButtonClick(client.containerId, 1), new ButtonClick(client.containerId, 0)),
                mc.gameMode.buttonClicks);
    }

    @Test
    void energyTooltipAndSlotBarFollowStoredOverCapacity() {
        int capacity = new TerminalEnergy(new ItemStack(BriroTro.DEFENSE_TERMINAL.get())).getMaxEnergyStored();
        int[][] cases = {{75, 0xFF00FF00}, {50, 0xFFFFFF00}, {10, 0xFFFF3030}};
        for (int[] c : cases) {
            ItemStack terminal = new ItemStack(BriroTro.DEFENSE_TERMINAL.get());
            // Widened to long so that capacity × percent cannot overflow an int.
            int stored = (int) ((long) capacity * c[0] / 100);
            new TerminalEnergy(terminal).receiveEnergy(stored, false);
            List<Either<FormattedText, TooltipComponent>> lines = new ArrayList<>(List.of(Either.left(Component.literal("name"))));
            NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(terminal, lines));
            // Posted twice on the same list, yet exactly one energy line is added.
            NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(terminal, lines));
            assertEquals(2, lines.size());
            var tooltip = lines.get(1).right().orElseThrow();
            assertEquals(new ClientTerminalEnergyTooltip.EnergyTooltip(stored, capacity), tooltip);

            GuiGraphics g = new GuiGraphics(200, 100);
            ClientBoot.tooltipFactories.create(tooltip).renderImage(mc.font, 0, 0, g);
            // The tooltip bar is stored / capacity of 110 pixels, starting at x 1, on rows 3 to 7.
            assertTrue(filled(g, 1, 3, 1 + (int) ((long) stored * 110 / capacity), 7, c[1]), "tooltip at " + c[0]);
            g = new GuiGraphics(200, 100);
            ClientBoot.itemDecorations.decorators.get(terminal.getItem()).getFirst().render(g, mc.font, terminal, 0, 0);
            // The slot bar measures stored / capacity of 14 pixels, on row 14.
            assertTrue(filled(g, 1, 14, 1 + (int) ((long) stored * 14 / capacity), 15, c[1]), "slot bar at " + c[0]);
        }
    }

    @Test
    void darkVisionAddsRefreshesAndRemovesOnlyItsHiddenNightVision() {
        LocalPlayer player = w.client();
        var extension = ClientBoot.clientExtensions.mobEffects.get(MobEffects.NIGHT_VISION.value());
        player.setData(BriroTro.DARK_VISION_ACTIVE.get(), true);
        // One tick with the flag set adds hidden night vision lasting 72000 ticks.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        MobEffectInstance hidden = player.getEffect(MobEffects.NIGHT_VISION);
        assertEquals(72_000, hidden.getDuration());
        assertFalse(extension.isVisibleInGui(hidden) || extension.isVisibleInInventory(hidden));

        // An effect with 70801 ticks left is kept as it is, while one with 70799 is refreshed back
        // to 72000.
        player.forceAddEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 70_801, 0, true, false, false), null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(70_801, player.getEffect(MobEffects.NIGHT_VISION).getDuration());
        player.forceAddEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 70_799, 0, true, false, false), null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(72_000, player.getEffect(MobEffects.NIGHT_VISION).getDuration());

        player.setData(BriroTro.DARK_VISION_ACTIVE.get(), false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Clearing the flag removes the hidden effect on the next tick.
        assertNull(player.getEffect(MobEffects.NIGHT_VISION));

        // The flag goes on and off before a potion is added, and the later tick must keep the
        // visible 3600-tick potion, so only the hidden instance is ever removed.
        player.setData(BriroTro.DARK_VISION_ACTIVE.get(), true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        player.setData(BriroTro.DARK_VISION_ACTIVE.get(), false);
        MobEffectInstance potion = new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0);
        player.forceAddEffect(potion, null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertSame(potion, player.getEffect(MobEffects.NIGHT_VISION));
        assertTrue(extension.isVisibleInGui(potion));
    }

    @Test
    void pigmeeHeadLayerRendersTheFumoOnTheHead() {
        LocalPlayer player = w.client();
        ItemInHandRenderer items = mc.getEntityRenderDispatcher().getItemInHandRenderer();
        var renderer = ClientBoot.addLayers.getSkin(PlayerSkin.Model.SLIM);
        items.rendered.clear();
        renderer.render(player, 0, new PoseStack(), null, 15);
        // With neither flag set, the layer draws nothing.
        assertTrue(items.rendered.isEmpty());

        player.setData(BriroTro.PIGMEE_ON_HEAD.get(), true);
        renderer.render(player, 0, new PoseStack(), null, 15);
        player.setData(BriroTro.HYPER_PIGMEE_ON_HEAD.get(), true);
        renderer.render(player, 0, new PoseStack(), null, 15);
        // The second render, with both flags set, adds only the hyperdimensional fumo, which takes
        // the place of the plain one.
        assertEquals(List.of(TestWorld.item("ae2lt:pigmee_fumo"), TestWorld.item("ae2lt:hyperdimensional_pigmee_fumo")),
                items.rendered.stream().map(r -> r.stack().getItem()).toList());
        assertTrue(items.rendered.stream().allMatch(r -> r.context() == ItemDisplayContext.HEAD && r.entity() == player));
    }

    @Test
    void legacyPackGuideAndJeiRemoval() {
        var packs = ClientBoot.resourcePacks.getPackFinders();
        assertEquals(1, packs.size());
        assertEquals(ResourceLocation.parse("brirotro:resourcepacks/legacy_textures"), packs.getFirst().location());
        assertEquals(PackType.CLIENT_RESOURCES, packs.getFirst().packType());
        // The pack is optional and placed at the top of the list, and no data pack finder is
        // added.
        assertFalse(packs.getFirst().alwaysActive());
        assertEquals(Pack.Position.TOP, packs.getFirst().position());
        assertTrue(ClientBoot.dataPacks.getPackFinders().isEmpty());

        Guide guide = Guide.BUILT.getFirst();
        assertEquals(List.of("brirotro:guide", "audguide", "brirotro"),
                List.of(guide.getId().toString(), guide.getFolder(), guide.getDefaultNamespace()));

        List<Object> removed = ClientBoot.JEI_RUNTIME.getIngredientManager().removed;
        // Exactly one JEI ingredient is removed: the roll upgrade stack.
        assertEquals(1, removed.size());
        assertEquals(BriroTro.ROLL_UPGRADE.get(), ((ItemStack) removed.getFirst()).getItem());
    }
}
