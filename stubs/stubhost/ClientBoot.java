// Stand-in for NeoForge's client start: posts the client registration events and client setup on the mod bus.
package stubhost;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

final class ClientBoot {
    private ClientBoot() {}

    static void run(IEventBus modBus) {
        modBus.post(new FMLClientSetupEvent());
    }
}
