/*
 * Drives the client target-lock flow through posted events. Holding the lock key during a tick
 * picks a hostile in range, and rendering then draws the lock frame and hides two vanilla HUD
 * layers. A right click then asks the server to start a reality intervention on the locked mob.
 * Once the server lists the mob as a target, the frame stays after the key is released, and the
 * mob's death plays one kill sound.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TargetLockOverlayTest {
    /**
     * The fill colour looked for among the rendered fills to tell that the lock frame was drawn.
     */
    static final int RED = 0xFFFF4242;

    static void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    static GuiGraphics render(Minecraft minecraft) throws InterruptedException {
        // Waits 200 ms of real time before each render.
        Thread.sleep(200);
        // Clearing first means each render's assertions see only the layers cancelled by that
        // render, not ones left over from earlier calls.
        minecraft.gui.canceledLayers.clear();
        return minecraft.gui.render(delta -> 1.0F);
    }

    @Test
    void tabLockAcquiresFramesSendsAndSoundsKill() throws InterruptedException {
        LocalPlayer me = new TestWorld().client();
        Minecraft minecraft = Minecraft.getInstance();
        me.setData(BriroTro.REALITY_INTERVENTION_READY, true);
        me.setData(BriroTro.REALITY_INTERVENTION_RANGE, 32);
        var mob = new RealityInterventionTest.Hostile(minecraft.level, 0, 0, 6, 12.0F);
        DefenseKeybinds.LOCK_TARGET.setDown(true);

        clientTick();
        assertSame(mob, ClientTargetLockOverlay.lockedTarget());
        mob.setHealth(9.0F);
        clientTick();
        // Health is captured when the lock is taken, so dropping the mob to 9 leaves the reading
        // at 12 while the key stays held.
        assertEquals(12.0F, ClientTargetLockOverlay.lockedHealth());

        GuiGraphics graphics = render(minecraft);
        assertTrue(graphics.fills.stream().anyMatch(fill -> fill.color() == RED));
        assertTrue(minecraft.gui.canceledLayers.containsAll(List.of(VanillaGuiLayers.TAB_LIST, VanillaGuiLayers.CROSSHAIR)));

        PacketDistributor.SENT_TO_SERVER.clear();
        var press = NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0));
        // The press is cancelled, so the right click is consumed by the lock instead of reaching
        // normal handling.
        assertTrue(press.isCanceled());
        // The payload carries the captured 12, not the mob's current 9.
        assertEquals(List.of(new StartRealityInterventionPayload(mob.getUUID(), 12.0F)), PacketDistributor.SENT_TO_SERVER);

        me.setData(BriroTro.REALITY_INTERVENTION_TARGETS, new RealityInterventionHudState(List.of(mob.getId())));
        DefenseKeybinds.LOCK_TARGET.setDown(false);
        clientTick();
        // The first render after the release is discarded, and only the second render's fills and
        // cancelled layers are checked.
        render(minecraft);
        graphics = render(minecraft);
        assertTrue(graphics.fills.stream().anyMatch(fill -> fill.color() == RED));
        assertFalse(minecraft.gui.canceledLayers.contains(VanillaGuiLayers.TAB_LIST));

        int played = minecraft.getSoundManager().played.size();
        mob.kill();
        clientTick();
        clientTick();
        // Two ticks after the kill, exactly one sound has been added to the played list.
        assertEquals(played + 1, minecraft.getSoundManager().played.size());
        assertSame(BriroTro.TAB_KILL.get(), minecraft.getSoundManager().played.get(played).getSound());
    }
}
