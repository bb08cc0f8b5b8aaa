// Stand-in for NeoForge's RegisterGuiLayersEvent: keeps GUI layers in order, starting from the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /**
     * Only three vanilla layers are listed, as no-op placeholders; NeoForge starts from every
     * vanilla layer with its drawing code.
     */
    public final List<ResourceLocation> order = new ArrayList<>(
            List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST));
    private final Map<ResourceLocation, LayeredDraw.Layer> registered = new LinkedHashMap<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation name : order) {
            registered.put(name, (graphics, delta) -> { });
        }
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int index = order.indexOf(other);
        order.add(index < 0 ? order.size() : index + 1, id);
        registered.put(id, layer);
    }

    public Map<ResourceLocation, LayeredDraw.Layer> layers() {
        Map<ResourceLocation, LayeredDraw.Layer> ordered = new LinkedHashMap<>();
        for (ResourceLocation name : order) {
            ordered.put(name, registered.get(name));
        }
        return ordered;
    }
}
