/*
 * Boots a dedicated server with only the ae2 mod and checks that no client listener is registered
 * and that cards tied to absent mods are not registered.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import stubhost.CreativeTabs;
import stubhost.Launcher;

/** Runs in its own JVM with -Dstubhost.mods=ae2 (see pom.xml). */
class OnlyAe2LoadedTest {
    @Test
    void aDedicatedServerLoadsNoClientClassAndOptionalCardsExistOnlyWhenTheirModIsLoaded() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        // Listener entries containing ": Client" mark client classes, so the filtered list must be
        // empty.
        assertEquals(List.of(), Launcher.LISTENERS.stream().filter(l -> l.contains(": Client")).toList(), "client-only");
        // Each of these eleven card ids must be missing from the item registry.
        for (String card : List.of("fe_computation_upgrade", "interception_upgrade", "budget_upgrade", "digital_upgrade",
                "extension_upgrade", "purification_upgrade", "settlement_upgrade", "mega_data_upgrade",
                "eco_computation_upgrade", "overload_upgrade", "omni_upgrade")) {
            assertNull(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(BriroTro.MODID, card)), card);
        }
        // 19 items remain, and the ingredients tab lists all 19.
        assertEquals(19, BriroTro.ALL_ITEMS.size());
        assertEquals(19, CreativeTabs.CONTENTS.get(CreativeModeTabs.INGREDIENTS).size());
    }
}
