/*
 * Registers the client renderer for the terminal's energy tooltip payload and a slot decoration
 * that draws a thin energy strip under the Defense Terminal icon. Both read stored and capacity
 * values, scale a filled length against a fixed track, and take the fill colour from
 * ClientTerminalEnergyTooltip.color.
 */
package com.brirotro.brirotro;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientTerminalEnergyTooltipRegistration
{
    private ClientTerminalEnergyTooltipRegistration()
    {
    }

    @SubscribeEvent
    public static void onRegister(RegisterClientTooltipComponentFactoriesEvent event)
    {
        event.register(ClientTerminalEnergyTooltip.EnergyTooltip.class, ClientEnergyTooltip::new);
    }

    /** Defense Terminal slot bar: a thin energy bar drawn along the bottom of the item slot. */
    @SubscribeEvent
    public static void onRegisterDecorations(RegisterItemDecorationsEvent event)
    {
        event.register(BriroTro.DEFENSE_TERMINAL.get(), SLOT_BAR);
    }

    /**
     * Returns false, drawing nothing, for guide-preview stacks or stacks with no capacity, and
     * returns true after drawing.
     */
    private static final IItemDecorator SLOT_BAR = (guiGraphics, font, stack, x, y) ->
    {
        var custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom != null && custom.copyTag().getBoolean("aud_guide_preview"))
            return false;
        var terminal = new TerminalEnergy(stack);
        var stored = terminal.getEnergyStored();
        var capacity = terminal.getMaxEnergyStored();
        if (capacity <= 0)
            return false;
        var left = x + 1;
        var top = y + 14;
        var right = x + 15;
        var bottom = y + 16;
        guiGraphics.pose().pushPose();
        // Moves the drawing forward along z so the strip sits in front of content drawn at lower
        // depth. The push and pop keep this offset from affecting later rendering.
        guiGraphics.pose().translate(0F, 0F, 175F);
        guiGraphics.fill(left, top, right, bottom, 0xFF2A2A2A);
        var width = right - left;
        // The track is 14 px wide. For example, 250 of 1000 gives 3500 / 1000 = 3 px. A minimum of
        // 1 px keeps an empty terminal visible, and the min call caps overfilled values at 14.
        var fill = Math.max(1, (int) Math.min(width, (long) stored * width / capacity));
        // Only the top row of the 2 px dark track is coloured.
        guiGraphics.fill(left, top, left + fill, top + 1,
                ClientTerminalEnergyTooltip.color(stored, capacity));
        guiGraphics.pose().popPose();
        return true;
    };

    private static final class ClientEnergyTooltip implements ClientTooltipComponent
    {
        private static final int WIDTH = 112;
        private static final int HEIGHT = 10;
        private static final int BAR_HEIGHT = 6;
        private static final int TRACK = 0xFFB4B8C6;

        private final int stored;
        private final int capacity;

        ClientEnergyTooltip(ClientTerminalEnergyTooltip.EnergyTooltip data)
        {
            // Negative payload values are clamped to 0, so a negative stored value draws the 1 px
            // minimum.
            this.stored = Math.max(0, data.stored());
            this.capacity = Math.max(0, data.capacity());
        }

        @Override
        public int getWidth(Font font)
        {
            return WIDTH;
        }

        @Override
        public int getHeight()
        {
            return HEIGHT;
        }

        @Override
        public void renderImage(Font font, int x, int y, GuiGraphics graphics)
        {
            var top = y + 2;
            graphics.fill(x, top, x + WIDTH, top + BAR_HEIGHT, 0xFF2B2B33);
            graphics.fill(x + 1, top + 1, x + WIDTH - 1, top + BAR_HEIGHT - 1, TRACK);
            // With zero capacity, only the empty frame and track are drawn.
            if (capacity <= 0)
                return;

            var width = WIDTH - 2;
            // The inner width is 110. For example, 55 of 100 gives 5500 / 100 = 55 px.
            var fill = Math.max(1, (int) Math.min(width, (long) stored * width / capacity));
            graphics.fill(x + 1, top + 1, x + 1 + fill, top + BAR_HEIGHT - 1,
                    ClientTerminalEnergyTooltip.color(stored, capacity));
        }
    }
}
