// Stand-in for the game's creative tab building: each tab's own display items, then what BuildCreativeModeTabContentsEvent adds.
package stubhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class CreativeTabs {
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CONTENTS = new LinkedHashMap<>();

    private CreativeTabs() {}

    static void build(IEventBus modBus) {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>(List.of(CreativeModeTabs.INGREDIENTS));
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            keys.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        }
        for (ResourceKey<CreativeModeTab> key : keys) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(key.location());
            List<ItemStack> items = tab == null ? new ArrayList<>() : tab.getDisplayItems();
            // Entries from the event are always appended after the tab's own items here, whereas
            // NeoForge can also insert them before or after chosen stacks.
            modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries().forEach(item -> items.add(new ItemStack(item)));
            CONTENTS.put(key, items);
        }
    }
}
