// Stand-in for Minecraft's Gui: renders the registered layers in order, posting RenderGuiLayerEvent.Pre for each.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    public final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    public final List<ResourceLocation> renderedLayers = new ArrayList<>();
    public final List<ResourceLocation> canceledLayers = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLayers(RegisterGuiLayersEvent event) {
        layers.clear();
        layers.putAll(event.layers());
    }

    public GuiGraphics render(DeltaTracker deltaTracker) {
        GuiGraphics graphics = new GuiGraphics(minecraft.guiWidth, minecraft.guiHeight);
        render(graphics, deltaTracker);
        return graphics;
    }

    /**
     * Posts only the Pre event for each layer, while NeoForge also posts RenderGuiLayerEvent.Post
     * after a layer is drawn.
     */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> entry : layers.entrySet()) {
            RenderGuiLayerEvent.Pre event = NeoForge.EVENT_BUS.post(
                    new RenderGuiLayerEvent.Pre(entry.getKey(), graphics, deltaTracker));
            if (event.isCanceled()) {
                canceledLayers.add(entry.getKey());
                continue;
            }
            renderedLayers.add(entry.getKey());
            entry.getValue().render(graphics, deltaTracker);
        }
    }
}
