/*
 * Draws a red, pixel-built HUD above the chat layer while the player's SOLVING_HUD attachment is
 * active. It shows a percent readout over a thin progress bar, then a framed diamond icon beside a
 * frame that holds a heat value and a countdown. Text is drawn by a seven-segment renderer, and
 * textWidth must use the same per-character advance as drawNumber for right alignment to work. The
 * HUD is skipped with the GUI hidden, with no player or world, or when the player is dead or
 * spectating.
 */
package com.brirotro.brirotro;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSolvingHud {
    /**
     * Total HUD width in pixels, from x = 2.
     */
    private static final int WIDTH = 112;
    private static final int RED = 0xFFFF4149;
    private static final int EDGE = 0xAAE5313D;
    private static final int DIM = 0x55E5313D;
    // Seven-segment bit masks for the digits 0-9
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private ClientSolvingHud() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CHAT,
                ResourceLocation.fromNamespaceAndPath("brirotro", "solving_hud"),
                (graphics, partialTick) -> render(graphics));
    }

    private static void render(GuiGraphics graphics) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            return;
        }
        var state = minecraft.player.getData(BriroTro.SOLVING_HUD);
        if (!state.active()) {
            return;
        }
        var x = 2;
        // The banner top sits 39 pixels above the bottom of the scaled GUI.
        var bannerY = graphics.guiHeight() - 39;
        var percent = state.percent() + "%";
        // Right-aligned. For example, "42%" measures 7 + 7 + 10 - 1 = 23, so it starts at 2 + 112
        // - 23 = 91.
        drawNumber(graphics, percent, x + WIDTH - textWidth(percent), bannerY);

        var progressY = bannerY + 12;
        // A dim full-width track sits under the red filled part, with a dim line two pixels below
        // that fill acting as a shadow.
        graphics.fill(x, progressY, x + WIDTH, progressY + 1, DIM);
        graphics.fill(x, progressY, x + state.filledWidth(WIDTH), progressY + 1, RED);
        graphics.fill(x, progressY + 2, x + state.filledWidth(WIDTH), progressY + 3, DIM);

        var y = bannerY + 22;
        graphics.fill(x, y, x + 12, y + 1, EDGE);
        graphics.fill(x, y + 16, x + 12, y + 17, EDGE);
        graphics.fill(x, y + 1, x + 1, y + 16, DIM);
        graphics.fill(x + 12, y + 1, x + 13, y + 16, DIM);
        drawDiamond(graphics, x + 6, y + 6);

        graphics.fill(x + 16, y, x + WIDTH, y + 1, EDGE);
        graphics.fill(x + 16, y + 16, x + WIDTH, y + 17, EDGE);
        graphics.fill(x + 16, y + 1, x + 17, y + 16, EDGE);
        graphics.fill(x + WIDTH - 1, y + 1, x + WIDTH, y + 16, EDGE);
        var countdown = state.countdownText();
        var countdownX = x + WIDTH - textWidth(countdown) - 6;
        var heatStart = x + 22;
        // The width left for heat runs from heatStart to a 12-pixel gap before the countdown. For
        // "01:30", countdownX = 114 - 31 - 6 = 77, so the heat gets 77 - 24 - 12 = 41 pixels. The
        // value is clamped to 1 so the scale never becomes zero or negative.
        drawHeat(graphics, state.heat(), heatStart, y + 4, Math.max(1, countdownX - heatStart - 12));
        drawNumber(graphics, countdown, countdownX, y + 4);
    }

    private static void drawHeat(GuiGraphics graphics, long heat, int x, int y, int maxWidth) {
        // Negative heat is shown as 0.
        var text = Long.toString(Math.max(0, heat));
        var width = textWidth(text);
        if (width <= maxWidth) {
            drawNumber(graphics, text, x, y);
            return;
        }
        // Text that is too wide is scaled down uniformly and centred in the 9-pixel digit height.
        // Eight digits measure 55 pixels, which in 41 pixels gives a scale of about 0.745 and a
        // downward offset of about 1.15 pixels.
        var scale = (float) maxWidth / width;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y + (9.0F - 9.0F * scale) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        drawNumber(graphics, text, 0, 0);
        graphics.pose().popPose();
    }

    private static int textWidth(String text) {
        var width = 0;
        for (var i = 0; i < text.length(); i++) {
            var character = text.charAt(i);
            // Each character's advance includes a one-pixel gap: 7 for a digit, 4 for ':' and 10
            // for '%'. The last gap is removed below, and the max makes an empty string measure 0.
            width += character == ':' ? 4 : character == '%' ? 10 : 7;
        }
        return Math.max(0, width - 1);
    }

    private static void drawNumber(GuiGraphics graphics, String text, int x, int y) {
        for (var i = 0; i < text.length(); i++) {
            var character = text.charAt(i);
            // Characters other than digits, ':' and '%' draw nothing and do not move x.
            if (character >= '0' && character <= '9') {
                drawSevenSegment(graphics, DIGITS[character - '0'], x, y);
                x += 7;
            } else if (character == ':') {
                graphics.fill(x + 1, y + 2, x + 2, y + 3, RED);
                graphics.fill(x + 1, y + 6, x + 2, y + 7, RED);
                x += 4;
            } else if (character == '%') {
                // The '%' sign is two 2x2 dots joined by a seven-step diagonal running from lower
                // left to upper right.
                graphics.fill(x, y, x + 2, y + 2, RED);
                graphics.fill(x + 6, y + 7, x + 8, y + 9, RED);
                for (var row = 0; row < 7; row++) {
                    graphics.fill(x + 6 - row, y + 1 + row, x + 7 - row, y + 2 + row, RED);
                }
                x += 10;
            }
        }
    }

    /**
     * The bits map to segments as follows: 1 top, 2 upper right, 4 lower right, 8 bottom, 16 lower
     * left, 32 upper left, 64 middle. For example, 0x06 lights only the two right segments, which
     * draws 1.
     */
    private static void drawSevenSegment(GuiGraphics graphics, int mask, int x, int y) {
        if ((mask & 1) != 0) graphics.fill(x + 1, y, x + 5, y + 1, RED);
        if ((mask & 2) != 0) graphics.fill(x + 5, y + 1, x + 6, y + 4, RED);
        if ((mask & 4) != 0) graphics.fill(x + 5, y + 5, x + 6, y + 8, RED);
        if ((mask & 8) != 0) graphics.fill(x + 1, y + 8, x + 5, y + 9, RED);
        if ((mask & 16) != 0) graphics.fill(x, y + 5, x + 1, y + 8, RED);
        if ((mask & 32) != 0) graphics.fill(x, y + 1, x + 1, y + 4, RED);
        if ((mask & 64) != 0) graphics.fill(x + 1, y + 4, x + 5, y + 5, RED);
    }

    /**
     * Four 2x2 squares at top, left, right and bottom form the diamond outline.
     */
    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY) {
        graphics.fill(centerX, centerY - 2, centerX + 2, centerY, RED);
        graphics.fill(centerX - 3, centerY + 1, centerX - 1, centerY + 3, RED);
        graphics.fill(centerX + 3, centerY + 1, centerX + 5, centerY + 3, RED);
        graphics.fill(centerX, centerY + 4, centerX + 2, centerY + 6, RED);
    }
}
