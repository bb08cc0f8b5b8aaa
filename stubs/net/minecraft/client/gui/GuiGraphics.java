// Stand-in for Minecraft's GuiGraphics: records fills and blits (pose-transformed) and strings into public lists.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<Text> strings = new ArrayList<>();
    /** One GuiGraphics draws one frame; set once its background is blurred. */
    public boolean blurred;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(tx(x1), ty(y1), tx(x2), ty(y2), color));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, (float) u, (float) v, width, height, 256, 256);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blits.add(new Blit(texture, tx(x), ty(y), u, v, width, height, textureWidth, textureHeight));
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /**
     * Records only the text and colour; the position, shadow flag and pose are dropped.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(new Text(text, color));
        return x + font.width(text);
    }

    /**
     * Positions take only the pose's offset and scale, with rotation and depth ignored, unlike
     * GuiGraphics, which transforms through the full pose matrix.
     */
    private int tx(int x) {
        PoseStack.Pose last = pose.last();
        return Math.round(last.x + x * last.scaleX);
    }

    private int ty(int y) {
        PoseStack.Pose last = pose.last();
        return Math.round(last.y + y * last.scaleY);
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    public record Blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                       int textureWidth, int textureHeight) {
    }

    public record Text(String text, int color) {
    }
}
