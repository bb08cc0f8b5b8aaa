/*
 * Builds a snapshot of a crafting CPU from a block entity, giving its storage bytes, accelerator
 * threads, formed/active/destroyed flags, an optional text breakdown and the grid. Compat readers
 * for the loaded mods are tried in a fixed order, with native AE2 crafting blocks handled between
 * them. The first reader that returns non-null wins, and null means the block is not a recognised
 * CPU. Reads go through CpuReservations.raw.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;
import appeng.blockentity.crafting.CraftingBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

final class CpuAccess
{
	final Object cluster;
	final IGrid grid;
	final long storageBytes;
	final long threads;
	final boolean formed;
	final boolean active;
	final boolean destroyed;
	final String details;

	CpuAccess(Object cluster, long storageBytes, long threads, boolean formed, boolean active,
			boolean destroyed, String details, IGrid grid)
	{
		this.cluster = cluster;
		this.grid = grid;
		this.storageBytes = storageBytes;
		this.threads = threads;
		this.formed = formed;
		this.active = active;
		this.destroyed = destroyed;
		this.details = details;
	}

	static CpuAccess of(BlockEntity entity)
	{
		return of(entity, true);
	}

	static CpuAccess of(BlockEntity entity, boolean includeDetails)
	{
		return CpuReservations.raw(() -> read(entity, includeDetails));
	}

	private static CpuAccess read(BlockEntity entity, boolean includeDetails)
	{
		// The order matters. These two mods are checked before the native AE2 path, so their
		// blocks are handled by their own readers even if they are also CraftingBlockEntity
		// instances. Later mods are reached only for blocks that are not native crafting blocks.
		if (ModList.get().isLoaded("molecularmanipulator"))
		{
			var omni = OmniSequenceCompat.of(entity, includeDetails);
			if (omni != null)
				return omni;
		}
		if (ModList.get().isLoaded("data_energistics"))
		{
			var trinity = DataEnergisticsCompat.of(entity, includeDetails);
			if (trinity != null)
				return trinity;
		}
		if (entity instanceof CraftingBlockEntity craftingBlock)
			return nativeOf(craftingBlock, includeDetails);
		if (ModList.get().isLoaded("advanced_ae"))
		{
			var advanced = AdvancedAeCompat.of(entity, includeDetails);
			if (advanced != null)
				return advanced;
		}
		if (ModList.get().isLoaded("neoecoae"))
		{
			var eco = NeoEcoAeCompat.of(entity, includeDetails);
			if (eco != null)
				return eco;
		}
		if (ModList.get().isLoaded("ae2lt"))
		{
			var tianshu = Ae2LightningCompat.of(entity, includeDetails);
			if (tianshu != null)
				return tianshu;
		}
		return null;
	}

	private static CpuAccess nativeOf(CraftingBlockEntity craftingBlock, boolean includeDetails)
	{
		var unit = craftingBlock.getUnitBlock();
		if (unit == null)
			return null;
		var type = unit.type;
		// A unit with neither storage nor threads, such as a plain casing, does not count as a
		// CPU.
		if (type.getStorageBytes() <= 0 && type.getAcceleratorThreads() <= 0)
			return null;

		var cluster = craftingBlock.getCluster();
		long storage = 0;
		long threads = 0;
		// The builder is only allocated when details are requested, and null otherwise.
		StringBuilder cubes = includeDetails ? new StringBuilder() : null;
		if (cluster != null)
		{
			var iterator = cluster.getBlockEntities();
			while (iterator.hasNext())
			{
				var cube = iterator.next();
				storage += cube.getStorageBytes();
				threads += cube.getAcceleratorThreads();
				if (cubes != null)
				{
					if (cubes.length() > 0)
						cubes.append(", ");
					cubes.append(BuiltInRegistries.BLOCK.getKey(cube.getBlockState().getBlock()))
							.append("(storage=").append(cube.getStorageBytes()).append("B, threads=")
							.append(cube.getAcceleratorThreads()).append(')');
				}
			}
			// The result keeps the larger of the summed cube values and the cluster's own reported
			// totals.
			storage = Math.max(storage, cluster.getAvailableStorage());
			threads = Math.max(threads, cluster.getCoProcessors());
		}

		boolean formed = cluster != null && craftingBlock.isFormed();
		boolean active = cluster != null && cluster.isActive();
		// An unformed block or a missing cluster counts as destroyed even if the cluster object
		// exists.
		boolean destroyed = cluster == null || cluster.isDestroyed() || !craftingBlock.isFormed();
		String details = "";
		if (includeDetails)
		{
			details = "AE2 cluster cubes=[" + cubes + "] storage=" + storage + "B threads=" + threads
					+ " (AE2 reports availableStorage=" + (cluster == null ? 0L : cluster.getAvailableStorage())
					+ "B coProcessors=" + (cluster == null ? 0 : cluster.getCoProcessors()) + ")";
		}
		// The grid is only read when the cluster is active, which also guarantees that the cluster
		// is non-null there.
		return new CpuAccess(cluster, storage, threads, formed, active, destroyed, details, active ? cluster.getGrid() : null);
	}
}
