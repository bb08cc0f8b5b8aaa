// Stand-in for NeoForge's client start: posts the client registration events and client setup on the mod bus, keeping them for tests.
package stubhost;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.PackType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class ClientBoot {
    public static RegisterKeyMappingsEvent keyMappings;
    public static RegisterMenuScreensEvent menuScreens;
    public static RegisterClientTooltipComponentFactoriesEvent tooltipFactories;
    public static RegisterItemDecorationsEvent itemDecorations;
    public static RegisterClientExtensionsEvent clientExtensions;
    public static EntityRenderersEvent.AddLayers addLayers;
    public static AddPackFindersEvent resourcePacks;
    public static AddPackFindersEvent dataPacks;
    public static final IJeiRuntime JEI_RUNTIME = new IJeiRuntime();

    private ClientBoot() {}

    static void run(IEventBus modBus) {
        keyMappings = modBus.post(new RegisterKeyMappingsEvent());
        menuScreens = modBus.post(new RegisterMenuScreensEvent());
        MenuScreens.SCREENS.putAll(menuScreens.screens);
        Minecraft.getInstance().gui.setLayers(modBus.post(new RegisterGuiLayersEvent()));
        tooltipFactories = modBus.post(new RegisterClientTooltipComponentFactoriesEvent());
        itemDecorations = modBus.post(new RegisterItemDecorationsEvent());
        clientExtensions = modBus.post(new RegisterClientExtensionsEvent());
        Map<PlayerSkin.Model, PlayerRenderer> skins = new EnumMap<>(PlayerSkin.Model.class);
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            skins.put(model, new PlayerRenderer());
        }
        // Only player renderers, one per skin model, reach AddLayers here, whereas NeoForge also
        // offers each entity type's renderer.
        addLayers = modBus.post(new EntityRenderersEvent.AddLayers(skins));
        resourcePacks = modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        dataPacks = modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA));
        modBus.post(new FMLClientSetupEvent());
        if (ModList.get().isLoaded("jei")) {
            startJeiPlugins();
        }
    }

    /** JEI finds its plugins by the @JeiPlugin annotation and tells them when the runtime is available. */
    private static void startJeiPlugins() {
        // JEI first calls each plugin's registration methods, but this only builds each annotated
        // class through its public no-argument constructor and passes it a fresh runtime. If one
        // constructor is missing, the whole client start fails.
        try {
            for (Class<?> type : Launcher.modClasses()) {
                if (type.isAnnotationPresent(JeiPlugin.class)) {
                    ((IModPlugin) type.getConstructor().newInstance()).onRuntimeAvailable(JEI_RUNTIME);
                }
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("JEI plugin loading failed", e);
        }
    }
}
