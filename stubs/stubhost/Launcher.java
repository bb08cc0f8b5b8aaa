// Stand-in for NeoForge's mod loader: builds the buses, finds and constructs the mod, registers its subscribers and fires the loading events.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.jar.JarFile;

import net.jodah.typetools.TypeResolver;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.spongepowered.asm.mixin.MixinEnvironment;
import stubhost.mixin.MixinBoot;

/**
 * Runs the mod outside the game. main boots the mixins for the chosen side, loads the mod through
 * boot, then runs the example. boot registers each EventBusSubscriber class whose dists include
 * the side on the mod or game bus and constructs each Mod class with the recording mod bus. Then,
 * per built-in registry, it adds the vanilla and other mods' entries the mod needs and posts a
 * RegisterEvent, followed by the capability, payload and creative-tab steps and, on the client,
 * ClientBoot.
 */
public final class Launcher {
    public static final String MOD_PACKAGE = "com.brirotro.brirotro";
    /** Items of the other mods that the mod looks up by id, registered when their mod is loaded. */
    private static final List<String> OTHER_MOD_ITEMS = List.of(
            "ae2:speed_card", "ae2:capacity_card", "ae2:energy_card", "ae2:logic_processor",
            "ae2:calculation_processor", "ae2:engineering_processor", "megacells:greater_energy_card",
            "mekanism:upgrade_speed", "mekanism:upgrade_energy", "mekanism:module_radiation_shielding_unit",
            "appflux:induction_card", "advanced_ae:hp_buffer_card", "advanced_ae:evasion_card",
            "ae2lt:pigmee_fumo", "ae2lt:hyperdimensional_pigmee_fumo", "ae2lt:energy_module_t3",
            "ae2lt:module_water_breathing", "jdte:overclock_upgrade", "ae2cs:overload_card");

    public static IEventBus modBus;
    public static Dist dist;
    /** What was registered on each bus, as "bus: listener" lines, in registration order. */
    public static final List<String> LISTENERS = new ArrayList<>();

    private Launcher() {}

    public static void main(String[] args) {
        boolean client = List.of(args).contains("client");
        MixinBoot.boot(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        boot(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        Example.run(args);
    }

    /** Loads the mod once per run; later calls keep the first side. */
    public static synchronized void boot(Dist side) {
        if (modBus != null) {
            return;
        }
        dist = side;
        modBus = new RecordingBus("mod", BusBuilder.builder().markerType(IModBusEvent.class).build());
        try {
            for (Class<?> type : modClasses()) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && List.of(subscriber.value()).contains(side)) {
                    boolean onModBus = subscriber.bus() == EventBusSubscriber.Bus.MOD;
                    (onModBus ? modBus : NeoForge.EVENT_BUS).register(type);
                    for (Method method : type.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(SubscribeEvent.class)) {
                            LISTENERS.add((onModBus ? "mod" : "game") + ": " + type.getSimpleName() + "." + method.getName()
                                    + "(" + method.getParameterTypes()[0].getSimpleName() + ")");
                        }
                    }
                }
            }
            for (Class<?> type : modClasses()) {
                if (type.isAnnotationPresent(Mod.class)) {
                    type.getConstructor(IEventBus.class).newInstance(modBus);
                }
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        for (Registry<?> registry : List.copyOf(BuiltInRegistries.REGISTRIES.values())) {
            if (registry == BuiltInRegistries.ITEM) {
                registerVanilla(Items.class, BuiltInRegistries.ITEM);
                registerOtherModItems();
            } else if (registry == BuiltInRegistries.BLOCK) {
                registerVanilla(Blocks.class, BuiltInRegistries.BLOCK);
            } else if (registry == BuiltInRegistries.DATA_COMPONENT_TYPE) {
                registerVanilla(DataComponents.class, BuiltInRegistries.DATA_COMPONENT_TYPE);
            }
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        CreativeTabs.build(modBus);
        if (side == Dist.CLIENT) {
            ClientBoot.run(modBus);
        }
    }

    /** Registers the public constants of a vanilla holder class under minecraft:lower_case_name. */
    @SuppressWarnings("unchecked")
    private static <T> void registerVanilla(Class<?> holder, Registry<T> registry) {
        for (Field field : holder.getFields()) {
            // Ids come from the lowercased field name, so DIAMOND_SWORD gives
            // minecraft:diamond_sword, where the game registers each entry under the id written in
            // its own registration code.
            ResourceLocation id = ResourceLocation.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT));
            if (Modifier.isStatic(field.getModifiers()) && !registry.containsKey(id)) {
                try {
                    Registry.register(registry, id, (T) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void registerOtherModItems() {
        for (String id : OTHER_MOD_ITEMS) {
            ResourceLocation location = ResourceLocation.parse(id);
            if (ModList.get().isLoaded(location.getNamespace()) && !BuiltInRegistries.ITEM.containsKey(location)) {
                // A plain Item with default properties stands in for each of these, unlike the
                // other mods, which register their own item classes.
                Registry.register(BuiltInRegistries.ITEM, location, new Item(new Item.Properties()));
            }
        }
    }

    /** The classes directly in the mod's package (not its mixin package), as the loader's scan finds them. */
    static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        String path = MOD_PACKAGE.replace('.', '/');
        ClassLoader loader = Launcher.class.getClassLoader();
        List<String> names = new ArrayList<>();
        // Only entries directly under the package are collected, and names containing $ are
        // dropped below, whereas the loader's scan covers annotated classes anywhere in the mod
        // file.
        for (URL url : Collections.list(loader.getResources(path))) {
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0)
                            .forEach(names::add);
                }
            } else {
                String[] files = new File(url.toURI()).list();
                for (String file : files == null ? new String[0] : files) {
                    names.add(path + "/" + file);
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names.stream().sorted().toList()) {
            if (name.endsWith(".class") && !name.contains("$")) {
                String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                classes.add(Class.forName(className, false, loader));
            }
        }
        return classes;
    }

    /** The mod bus as the loader hands it to the mod, noting each listener added to it. */
    private record RecordingBus(String name, IEventBus bus) implements IEventBus {
        private void note(Object listener) {
            if (listener instanceof Consumer<?> consumer) {
                listener = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass()).getSimpleName();
            }
            LISTENERS.add(name + ": " + listener);
        }

        @Override
        public void register(Object target) {
            bus.register(target);
        }

        @Override
        public <T extends Event> void addListener(Consumer<T> consumer) {
            note(consumer);
            bus.addListener(consumer);
        }

        @Override
        public <T extends Event> void addListener(Class<T> type, Consumer<T> consumer) {
            note(type.getSimpleName());
            bus.addListener(type, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
            note(consumer);
            bus.addListener(priority, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> consumer) {
            note(type.getSimpleName());
            bus.addListener(priority, type, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
            note(consumer);
            bus.addListener(priority, receiveCanceled, consumer);
        }

        @Override
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type,
                Consumer<T> consumer) {
            note(type.getSimpleName());
            bus.addListener(priority, receiveCanceled, type, consumer);
        }

        @Override
        public <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> consumer) {
            note(consumer);
            bus.addListener(receiveCanceled, consumer);
        }

        @Override
        public <T extends Event> void addListener(boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
            note(type.getSimpleName());
            bus.addListener(receiveCanceled, type, consumer);
        }

        @Override
        public void unregister(Object object) {
            bus.unregister(object);
        }

        @Override
        public <T extends Event> T post(T event) {
            return bus.post(event);
        }

        @Override
        public <T extends Event> T post(EventPriority phase, T event) {
            return bus.post(phase, event);
        }

        @Override
        public void start() {
            bus.start();
        }
    }
}
