// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent: keeps client tooltip factories by data class.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    public final Map<Class<?>, Function<TooltipComponent, ClientTooltipComponent>> factories = new HashMap<>();

    public <T extends TooltipComponent> void register(Class<T> type,
                                                      Function<? super T, ? extends ClientTooltipComponent> factory) {
        factories.put(type, data -> factory.apply(type.cast(data)));
    }

    public ClientTooltipComponent create(TooltipComponent data) {
        var factory = factories.get(data.getClass());
        // An unregistered data class gives null here, where Minecraft's tooltip lookup throws.
        return factory == null ? null : factory.apply(data);
    }
}
