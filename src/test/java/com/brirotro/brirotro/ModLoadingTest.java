/*
 * Boots the stub launcher on the client side once for the class, then checks what mod loading
 * registered and how the terminal's energy capability behaves.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubhost.CreativeTabs;
import stubhost.Launcher;

class ModLoadingTest {
    /**
     * Runs once before all tests, and must be static under Jupiter's default per-method lifecycle.
     */
    @BeforeAll
    static void boot() {
        Launcher.boot(Dist.CLIENT);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, path);
    }

    @Test
    void loadingRegistersItemsTabsAttachmentsComponentsAndMenu() {
        // Ids of every registered item, in registration order; both tabs must list exactly these,
        // in the same order.
        List<ResourceLocation> expected = BriroTro.ALL_ITEMS.stream().map(item -> item.getId()).toList();
        assertTrue(expected.contains(id("overload_upgrade")), "optional card of a loaded mod");
        assertTrue(expected.contains(id("eco_computation_upgrade")));
        for (var tab : List.of(CreativeModeTabs.INGREDIENTS, ResourceKey.create(Registries.CREATIVE_MODE_TAB, id("main")))) {
            List<ItemStack> contents = CreativeTabs.CONTENTS.get(tab);
            assertEquals(expected, contents.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem())).toList());
        }
        // A sound, two attachment types, two data component types and the status menu must also be
        // registered under the mod's namespace.
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("tab_kill")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("solving_hud")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("reality_intervention_targets")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("upgrade_cards")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("binding")));
        assertNotNull(BuiltInRegistries.MENU.get(id("solving_status")));
    }

    @Test
    void terminalEnergyCapabilityAcceptsUpToCapacityAndRefusesExtraction() {
        ItemStack terminal = new ItemStack(BriroTro.DEFENSE_TERMINAL.get());
        // The item capability must be the mod's TerminalEnergy type.
        var energy = assertInstanceOf(TerminalEnergy.class, terminal.getCapability(Capabilities.EnergyStorage.ITEM));
        int capacity = TerminalLimits.energyCapacity(terminal);
        // Filling to capacity - 100 takes it all, and a further 1000 offer is cut to the 100 that
        // still fit.
        assertEquals(capacity - 100, energy.receiveEnergy(capacity - 100, false));
        assertEquals(100, energy.receiveEnergy(1000, false));
        assertEquals(capacity, energy.getEnergyStored());
        // Extracting 50 gives nothing, and a fresh capability lookup still reads full capacity, so
        // the energy is kept on the stack.
        assertEquals(0, energy.extractEnergy(50, false));
        assertEquals(capacity, terminal.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
    }
}
