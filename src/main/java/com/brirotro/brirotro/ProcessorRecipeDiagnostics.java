/*
 * At server start, scans every loaded recipe once and sorts recipe types by whether they produce
 * one of the three AE2 processors or the Defense Processor. It logs a summary, then one warning
 * per type that makes an AE2 processor but has no Defense Processor recipe. The whole check runs
 * inside a catch, so an exception only logs a warning.
 */
package com.brirotro.brirotro;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Warns at server start about any recipe type that can make an AE2 processor but has no
 * recipe for our Defense Processor.
 */
@EventBusSubscriber(modid = "brirotro", bus = EventBusSubscriber.Bus.GAME)
public final class ProcessorRecipeDiagnostics {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final List<ResourceLocation> AE2_PROCESSOR_IDS = List.of(
			ResourceLocation.parse("ae2:logic_processor"),
			ResourceLocation.parse("ae2:calculation_processor"),
			ResourceLocation.parse("ae2:engineering_processor"));

	private ProcessorRecipeDiagnostics() {
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		try {
			check(event.getServer().getRecipeManager(), event.getServer().registryAccess());
		} catch (Exception exception) {
			LOGGER.warn("[{}] processor recipe check failed", "brirotro", exception);
		}
	}

	private static void check(RecipeManager recipes, HolderLookup.Provider registries) {
		Item ours = BriroTro.DEFENSE_PROCESSOR.get();
		Set<Item> ae2Processors = new HashSet<>();
		// Ids that come back null from the item registry are left out of the set.
		for (ResourceLocation id : AE2_PROCESSOR_IDS) {
			Item item = BuiltInRegistries.ITEM.get(id);
			if (item != null) {
				ae2Processors.add(item);
			}
		}
		Set<RecipeType<?>> processorTypes = new HashSet<>();
		Set<RecipeType<?>> types = new HashSet<>();
		for (RecipeHolder<?> holder : recipes.getRecipes()) {
			ItemStack result;
			// A recipe whose getResultItem throws is skipped rather than ending the scan, and null
			// or empty results are skipped too.
			try {
				result = holder.value().getResultItem(registries);
			} catch (Exception ignored) {
				continue;
			}
			if (result == null || result.isEmpty()) {
				continue;
			}
			// A type can land in both sets; it counts as missing only if it makes an AE2 processor
			// and has no recipe for ours.
			if (result.is(ours)) {
				types.add(holder.value().getType());
			} else if (ae2Processors.contains(result.getItem())) {
				processorTypes.add(holder.value().getType());
			}
		}
		// The TreeSet sorts type names, so warnings come out in alphabetical order; a type with no
		// registry key falls back to its toString.
		Set<String> missing = new TreeSet<>();
		for (RecipeType<?> type : processorTypes) {
			if (!types.contains(type)) {
				ResourceLocation id = BuiltInRegistries.RECIPE_TYPE.getKey(type);
				missing.add(id == null ? String.valueOf(type) : id.toString());
			}
		}
		var ourId = BuiltInRegistries.ITEM.getKey(ours);
		LOGGER.info("[{}] processor recipe check: {} processor-capable recipe type(s), {} without a recipe for {}",
				"brirotro", processorTypes.size(), missing.size(), ourId);
		for (String type : missing) {
			// The mod column is the text before the first colon, which for a registry id is its
			// namespace, or the whole string if there is no colon.
			LOGGER.warn("[{}] MISSING processor recipe: recipe type {} (mod {}) can make AE2 processors but has"
							+ " none for {} - send this line over",
					"brirotro", type, type.split(":")[0], ourId);
		}
	}
}
