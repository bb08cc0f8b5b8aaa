/*
 * Draws the status screen of the upgrade card menu from values the menu syncs. renderBg picks a
 * background from the menu's background type and draws a load bar. render then writes the progress
 * or idle row, the stats row, the two overload rows and a bottom row that shares its width between
 * the countdown, an optional Aelis label and the heat readout. Both methods read the same
 * ContainerData slots: 0 pending, 1 capacity, 2 co-processors, 3 countdown ticks, 4 lost parallel
 * and 5 lost storage. The page buttons do not change the page here: a click sends the button id to
 * the server through gameMode, and each frame reads getPage() again to choose which button is
 * enabled.
 */
package com.brirotro.brirotro;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerData;

/** Shows solving progress, load, heat and the page buttons of the upgrade card menu. */
public class SolvingStatusScreen extends AbstractContainerScreen<SolvingStatusMenu> {

    /**
     * Default background, used for any background type that the switch in renderBg does not match.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/upgrade_card_gui.png");
    private static final ResourceLocation AE2LT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/ae2lt_upgrade_card_gui.png");
    private static final ResourceLocation ECO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/eco_upgrade_card_gui.png");
    private static final ResourceLocation TRINITY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/trinity_upgrade_card_gui.png");
    private static final ResourceLocation PREV_PAGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/left_button.png");
    private static final ResourceLocation NEXT_PAGE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/right_button.png");
    private static final ResourceLocation AELIS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, "textures/gui/aelis_label.png");

    // All positions are GUI-local offsets from leftPos/topPos.
    private static final int INFO_X = 8;
    /**
     * Rows sit 10 pixels apart, with the 8-pixel bar between the progress row and the stats row.
     */
    private static final int LINE_PROGRESS = 74;
    private static final int BAR_Y = 85;
    private static final int BAR_H = 8;
    private static final int LINE_STATS = 95;
    private static final int LINE_LOST_PARALLEL = 105;
    private static final int LINE_LOST_STORAGE = 115;
    // Crafting wait in seconds with one decimal, below the stats/overload rows.
    private static final int LINE_COUNTDOWN = 125;

    // Previous-page button (id 0) and next-page button (id 1).
    private static final int PAGE_BUTTON_SIZE = 12;
    /**
     * The button is 12x12 on screen and is cut from the middle of a 16x16 texture, leaving a
     * 2-pixel border on every side (2 + 12 + 2 = 16).
     */
    private static final int PAGE_BUTTON_PADDING = 2;
    private static final int PAGE_BUTTON_TEXTURE_SIZE = 16;
    private static final int PAGE_BUTTON_Y = 73;
    /**
     * Previous covers x 142 to 153 and next covers 157 to 168, so 3 pixels separate them and both
     * end inside the 177-pixel width.
     */
    private static final int PAGE_BUTTON_PREV_X = 142;
    private static final int PAGE_BUTTON_NEXT_X = 157;

    /**
     * ARGB colours with full alpha; the two overlay colours in drawPageButton are the only
     * translucent fills.
     */
    private static final int COLOR_TITLE = 0xFF23232B;
    private static final int COLOR_TEXT = 0xFF1A1A22;
    private static final int COLOR_IDLE = 0xFF1E7A32;
    private static final int COLOR_STATS = 0xFF1E7A32;
    private static final int COLOR_WARN = 0xFF8A6A00;
    private static final int COLOR_URGENT = 0xFFA8321E;
    private static final int COLOR_BAR_TRACK = 0xFFB4B8C6;
    private static final int COLOR_BAR_FILL = 0xFF3E9E52;
    private static final int COLOR_BAR_YELLOW = 0xFFFFCC00;
    private static final int COLOR_BAR_RED = 0xFFDC3333;
    private static final int COLOR_HEAT = 0xFFCF9900;
    /**
     * Upper limit on the heat readout's width; longer heat text is scaled down by drawFitted
     * instead of being cut off.
     */
    private static final int HEAT_WIDTH = 60;

    // Right edge of the heat readout on the AE2LT and Eco backgrounds.
    private static final int THEMED_HEAT_RIGHT = 132;

    // Size of the Aelis label and the spacing kept around it and the countdown.
    private static final int AELIS_WIDTH = 27;
    private static final int AELIS_HEIGHT = 7;
    private static final int HUD_GAP = 4;
    /**
     * The Aelis label is shown only if the countdown still gets at least this many pixels to its
     * left.
     */
    private static final int MIN_COUNTDOWN_WIDTH = 64;

    public SolvingStatusScreen(SolvingStatusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The background is drawn as one 177x224 region from the top-left corner of the texture.
        this.imageWidth = 177;
        this.imageHeight = 224;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The switch needs the background type constants to be compile-time constants; any other
        // value falls back to the default texture.
        ResourceLocation texture = switch (this.menu.getBackgroundType()) {
            case SolvingStatusMenu.BACKGROUND_AE2LT -> AE2LT_TEXTURE;
            case SolvingStatusMenu.BACKGROUND_ECO -> ECO_TEXTURE;
            case SolvingStatusMenu.BACKGROUND_TRINITY -> TRINITY_TEXTURE;
            default -> TEXTURE;
        };
        // This blit overload samples the texture as a 256x256 sheet.
        graphics.blit(texture, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        ContainerData data = this.menu.getData();
        int pending = data.get(0);
        int capacity = data.get(1);

        // Allocation bar: the track, then a fill coloured by the load heat.
        int barX = this.leftPos + INFO_X;
        int barY = this.topPos + BAR_Y;
        // The bar keeps an 8-pixel margin on each side: 177 - 16 = 161 pixels wide.
        int barWidth = this.imageWidth - INFO_X * 2;
        graphics.fill(barX, barY, barX + barWidth, barY + BAR_H, COLOR_BAR_TRACK);
        // The fill is skipped when there is no capacity, which also avoids dividing by zero, and
        // when nothing is pending.
        if (capacity > 0 && pending > 0) {
            // Example: 512 pending of 1024 gives round(0.5 * 161) = 81 pixels. Any nonzero load
            // gets at least 1 pixel, and pending above capacity is clamped to the full 161.
            int fill = Math.max(1, Math.min(barWidth, Math.round((float) pending / capacity * barWidth)));
            int load = SolvingHeat.loadHeat(pending, capacity);
            // Only loadHeat results 3 and 1 get their own colour; every other value uses the
            // normal green fill.
            int color = load == 3 ? COLOR_BAR_RED
                    : load == 1 ? COLOR_BAR_YELLOW : COLOR_BAR_FILL;
            graphics.fill(barX, barY, barX + fill, barY + BAR_H, color);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the dimmed background first, so it does not cover the GUI.
        super.render(graphics, mouseX, mouseY, partialTick);

        ContainerData data = this.menu.getData();
        int pending = data.get(0);
        int capacity = data.get(1);
        int coProcessors = data.get(2);
        int countdownTicks = data.get(3);
        int lostParallel = data.get(4);
        int lostStorage = data.get(5);

        int x = this.leftPos + INFO_X;
        // The progress row shows pending against capacity in byte units; with nothing pending the
        // idle text takes the same row.
        if (pending > 0) {
            graphics.drawString(this.font, Component.translatable("screen.brirotro.solving_progress",
                    humanBytes(pending), humanBytes(capacity)), x, this.topPos + LINE_PROGRESS, COLOR_TEXT, false);
        } else {
            graphics.drawString(this.font, Component.translatable("screen.brirotro.solving_idle"),
                    x, this.topPos + LINE_PROGRESS, COLOR_IDLE, false);
        }
        // -1 co-processors means unlimited parallelism.
        String parallelText = coProcessors == TerminalLimits.INFINITE_PARALLEL ? "∞" : humanCount(coProcessors);
        // The stats row is always drawn, even when idle, using capacity rather than pending.
        graphics.drawString(this.font, Component.translatable("screen.brirotro.solving_stats",
                parallelText, humanBytes(capacity)), x, this.topPos + LINE_STATS, COLOR_STATS, false);
        // The overload rows appear only for positive values, so at zero their rows stay empty.
        if (lostParallel > 0) {
            graphics.drawString(this.font, Component.translatable("screen.brirotro.solving_overload_parallel",
                    humanCount(lostParallel)), x, this.topPos + LINE_LOST_PARALLEL, COLOR_WARN, false);
        }
        if (lostStorage > 0) {
            graphics.drawString(this.font, Component.translatable("screen.brirotro.solving_overload_storage",
                    humanBytes(lostStorage)), x, this.topPos + LINE_LOST_STORAGE, COLOR_WARN, false);
        }

        // The heat readout is right-aligned and capped at HEAT_WIDTH; the countdown fills the space to its left.
        Component heat = Component.translatable("screen.brirotro.solving_heat",
                this.menu.getHeat());
        // Text wider than HEAT_WIDTH still starts HEAT_WIDTH pixels left of the edge and is scaled
        // down below.
        int heatWidth = Math.min(HEAT_WIDTH, this.font.width(heat));
        int themeHeatRight = switch (this.menu.getBackgroundType()) {
            case SolvingStatusMenu.BACKGROUND_AE2LT, SolvingStatusMenu.BACKGROUND_ECO -> THEMED_HEAT_RIGHT;
            default -> this.imageWidth - 8;
        };
        // Example with the default right edge and heat text 50 pixels wide: heatLeft is 169 - 50 =
        // 119, aelisX is 119 - 4 - 27 = 88 and countdownRight is 115 (all relative to leftPos).
        int heatLeft = this.leftPos + themeHeatRight - heatWidth;
        int aelisX = heatLeft - HUD_GAP - AELIS_WIDTH;
        int countdownRight = heatLeft - HUD_GAP;
        // In that example, 88 - 4 - 8 = 76 ≥ 64, so the label is shown on the omni background and
        // the countdown ends at 84, leaving it 76 pixels.
        boolean showAelis = this.menu.getBackgroundType() == SolvingStatusMenu.BACKGROUND_OMNI
                && aelisX - HUD_GAP - x >= MIN_COUNTDOWN_WIDTH;
        if (showAelis) {
            countdownRight = aelisX - HUD_GAP;
        }
        // Ticks become seconds at 20 per second, so 50 ticks reads 2.5. At 40 ticks (2.0 s) or
        // fewer the text turns urgent red. With nothing pending the countdown is hidden even if
        // ticks remain.
        if (pending > 0 && countdownTicks > 0) {
            drawFitted(graphics, Component.translatable(
                    "screen.brirotro.solving_countdown",
                    String.format(Locale.ROOT, "%.1f", countdownTicks / 20f)),
                    x, this.topPos + LINE_COUNTDOWN, countdownRight - x,
                    countdownTicks <= 40 ? COLOR_URGENT : COLOR_TEXT);
        }
        if (showAelis) {
            // Passing the label size as the texture size draws the whole 27x7 image unscaled, one
            // pixel below the countdown baseline.
            graphics.blit(AELIS_TEXTURE, aelisX, this.topPos + LINE_COUNTDOWN + 1,
                    0, 0, AELIS_WIDTH, AELIS_HEIGHT, AELIS_WIDTH, AELIS_HEIGHT);
        }
        // The maximum width is the full HEAT_WIDTH from heatLeft, which lines the readout up with
        // the right edge worked out above.
        drawFitted(graphics, heat, heatLeft, this.topPos + LINE_COUNTDOWN, HEAT_WIDTH, COLOR_HEAT);
        renderPageButtons(graphics, mouseX, mouseY);
        // Tooltips are drawn last so they sit above the text and the buttons.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    /** Draws text scaled down to fit maxWidth; text that already fits keeps scale 1. */
    private void drawFitted(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        // Example: a 60-pixel limit and 80-pixel text give scale 0.75. Math.max(1, ...) keeps
        // empty text from dividing by zero.
        float scale = Math.min(1f, (float) maxWidth / Math.max(1, this.font.width(text)));
        graphics.pose().pushPose();
        // Translating before scaling keeps x and y in unscaled screen pixels; only the text's size
        // shrinks.
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(this.font, text, 0, 0, color, false);
        // Popping restores the pose, so the scale does not leak into later draws.
        graphics.pose().popPose();
    }

    /** Draws both page buttons, dimming disabled ones and highlighting the hovered one. */
    private void renderPageButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int page = this.menu.getPage();
        drawPageButton(graphics, PAGE_BUTTON_PREV_X, PREV_PAGE_TEXTURE, page > 0, mouseX, mouseY);
        // Previous is enabled only above page 0 and next only below page 1, so the screen allows
        // pages 0 and 1.
        drawPageButton(graphics, PAGE_BUTTON_NEXT_X, NEXT_PAGE_TEXTURE, page < 1, mouseX, mouseY);
    }

    private void drawPageButton(GuiGraphics graphics, int buttonX, ResourceLocation texture,
            boolean enabled, int mouseX, int mouseY) {
        int x = this.leftPos + buttonX;
        int y = this.topPos + PAGE_BUTTON_Y;
        graphics.blit(texture, x, y, PAGE_BUTTON_PADDING, PAGE_BUTTON_PADDING,
                PAGE_BUTTON_SIZE, PAGE_BUTTON_SIZE, PAGE_BUTTON_TEXTURE_SIZE, PAGE_BUTTON_TEXTURE_SIZE);
        if (!enabled) {
            // A disabled button gets a dark overlay and never a hover highlight; an enabled one is
            // lightened only while the cursor is over it.
            graphics.fill(x, y, x + PAGE_BUTTON_SIZE, y + PAGE_BUTTON_SIZE, 0xA0000000);
        } else if (isOverPageButton(mouseX, mouseY, buttonX)) {
            graphics.fill(x, y, x + PAGE_BUTTON_SIZE, y + PAGE_BUTTON_SIZE, 0x30FFFFFF);
        }
    }

    /**
     * Returns the menu's button id for the button under the cursor, or -1 when the cursor is over
     * neither.
     */
    private int pageButtonUnderMouse(double mouseX, double mouseY) {
        if (isOverPageButton(mouseX, mouseY, PAGE_BUTTON_PREV_X)) return SolvingStatusMenu.BUTTON_PREV_PAGE;
        if (isOverPageButton(mouseX, mouseY, PAGE_BUTTON_NEXT_X)) return SolvingStatusMenu.BUTTON_NEXT_PAGE;
        return -1;
    }

    private boolean isOverPageButton(double mouseX, double mouseY, int buttonX) {
        double x = this.leftPos + buttonX;
        double y = this.topPos + PAGE_BUTTON_Y;
        // The bounds are half-open, so each button catches exactly 12x12 pixels and the 3-pixel
        // gap between them catches nothing.
        return mouseX >= x && mouseX < x + PAGE_BUTTON_SIZE && mouseY >= y && mouseY < y + PAGE_BUTTON_SIZE;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled, and only while gameMode exists to send the click.
        if (button == 0 && this.minecraft != null && this.minecraft.gameMode != null) {
            int id = pageButtonUnderMouse(mouseX, mouseY);
            if (id >= 0) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                // Returning true consumes the click, so the container's own slot click handling in
                // super does not also run.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, 8, 4, COLOR_TITLE, false);
        // The upgrade slot label is right-aligned on the title row; no inventory label is drawn.
        Component cards = Component.translatable("screen.brirotro.upgrade_slot");
        // The upgrade slot label ends 8 pixels from the right edge, matching the title's 8-pixel
        // left margin.
        graphics.drawString(this.font, cards, this.imageWidth - 8 - this.font.width(cards), 4, COLOR_TITLE, false);
    }

    /**
     * Uses 1024-based units; the input is widened to double so the thresholds do not overflow int.
     * Example: 1536 gives "1.5 KB", and anything under 1024 is printed as whole bytes.
     */
    private static String humanBytes(int bytes) {
        double value = bytes;
        if (value >= 1024d * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f GB", value / (1024d * 1024 * 1024));
        }
        if (value >= 1024d * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", value / (1024d * 1024));
        }
        if (value >= 1024) {
            return String.format(Locale.ROOT, "%.1f KB", value / 1024d);
        }
        return bytes + " B";
    }

    /**
     * Uses 1000-based suffixes with one decimal, for example 1500 gives "1.5k" and 2500000 gives
     * "2.5M".
     */
    private static String humanCount(int value) {
        if (value < 1000) {
            return Integer.toString(value);
        }
        if (value < 1_000_000) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000d);
        }
        if (value < 1_000_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000d);
        }
        return String.format(Locale.ROOT, "%.1fG", value / 1_000_000_000d);
    }
}
