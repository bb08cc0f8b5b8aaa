/*
 * Adds an energy bar entry to the Defense Terminal tooltip and supplies the percent and colour
 * rules that both the tooltip and the slot bar use.
 */
package com.brirotro.brirotro;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Client-side tooltip energy bar for the Defense Terminal, read through the {@link TerminalEnergy} wrapper.
 */
@EventBusSubscriber(modid = "brirotro", value = Dist.CLIENT)
public final class ClientTerminalEnergyTooltip
{
    static final int GREEN = 0xFF00FF00;
    static final int YELLOW = 0xFFFFFF00;
    static final int RED = 0xFFFF3030;

    private ClientTerminalEnergyTooltip()
    {
    }

    /** Tooltip payload: the stored/capacity values the terminal item carried when it was hovered. */
    public record EnergyTooltip(int stored, int capacity) implements TooltipComponent
    {
    }

    @SubscribeEvent
    public static void onGatherComponents(RenderTooltipEvent.GatherComponents event)
    {
        var stack = event.getItemStack();
        if (!stack.is(BriroTro.DEFENSE_TERMINAL.get()))
            return;
        var components = event.getTooltipElements();
        // Skips the event if an EnergyTooltip is already in the list, so gathering twice never
        // shows two bars.
        for (var component : components)
            if (component.right().orElse(null) instanceof EnergyTooltip)
                return; // energy bar already present

        var energy = new TerminalEnergy(stack);
        // The bar goes at index 1, just under the first line, or at index 0 when the list is
        // empty.
        components.add(Math.min(1, components.size()),
                Either.right(new EnergyTooltip(energy.getEnergyStored(), energy.getMaxEnergyStored())));
    }

    static int percent(int stored, int capacity)
    {
        // The long product avoids int overflow, and the result is clamped to 0..100. For example,
        // 350 of 500 gives 35000 / 500 = 70.
        return capacity <= 0 ? 0 : (int) Math.min(100, Math.max(0, (long) stored * 100L / capacity));
    }

    static int color(int stored, int capacity)
    {
        var percent = percent(stored, capacity);
        // At 70% or more the bar is green, from 40 to 69 it is yellow, and below 40 it is red, so
        // the 70 from the example above is green.
        return percent >= 70 ? GREEN : percent >= 40 ? YELLOW : RED;
    }
}
