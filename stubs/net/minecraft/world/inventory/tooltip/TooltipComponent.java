// Stand-in for Minecraft's TooltipComponent: marker for data shown as an extra tooltip line.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
