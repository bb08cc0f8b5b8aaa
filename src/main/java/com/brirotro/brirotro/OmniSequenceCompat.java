/*
 * Adapts an OmniSequence computation core to the CpuAccess snapshot and the CpuReservationBackend
 * used for reservations. The backend hands out crafting lanes on demand through acquireTask and
 * reports unlimited free tasks. It computes free storage as core storage minus the known job bytes
 * of every lane the core holds.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.atir.molecularmanipulator.blockentity.OmniComputationCoreBlockEntity;
import com.atir.molecularmanipulator.integration.ae2.OmniCraftingServiceBridge;

import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Bridge to OmniSequence's Omni Computation Core.
 */
final class OmniSequenceCompat {
	private OmniSequenceCompat() {
	}

	static CpuAccess of(BlockEntity blockEntity, boolean details) {
		if (!(blockEntity instanceof OmniComputationCoreBlockEntity core)) {
			return null;
		}
		// A single-block core counts as formed. A removed or unformed core counts as destroyed,
		// and online also requires the core's network to be up.
		boolean nexus = core.isSingleBlock();
		// A single-block core has no structure to form.
		boolean formed = nexus || core.isStructureFormed();
		boolean destroyed = core.isRemoved() || !formed;
		boolean online = !destroyed && core.isNetworkOnline();
		long storage = core.getStorageBytes();
		long threads = core.getParallelismLimit();
		String message = details
				? "OmniSequence " + (nexus ? "Transfinite Compute Nexus" : "Omni Computation Core")
				+ " storage=" + storage + "B threads=" + threads + " formed=" + formed
				+ " online=" + online : "";
		IGridNode node = online ? core.getMainNode().getNode() : null;
		return new CpuAccess(core, storage, threads, formed, online, destroyed, message,
				node == null ? null : node.getGrid());
	}

	static Object reservationKey(CraftingCPUCluster cluster) {
		return OmniComputationCoreBlockEntity.ownerOf(cluster);
	}

	static CpuReservationBackend reservations(CpuAccess cpu) {
		if (!(cpu.cluster instanceof OmniComputationCoreBlockEntity core)) {
			return null;
		}
		return new CpuReservationBackend() {
			@Override public Object key() { return core; }
			@Override public long freeStorage() { return OmniSequenceCompat.freeStorage(core); }
			@Override public long parallel() { return core.getParallelismLimit(); }
			// Lanes are created on demand by acquireTask, so the task count is not what limits
			// reservations here.
			@Override public int freeTasks() { return Integer.MAX_VALUE; }
			@Override public IGrid grid() { return cpu.grid; }

			@Override
			public Object acquireTask(UUID requester) {
				// Lanes are made only through an OmniCraftingServiceBridge; with any other
				// crafting service, null is returned and no task is acquired.
				if (!(cpu.grid.getCraftingService() instanceof OmniCraftingServiceBridge bridge)) {
					return null;
				}
				// Reuses an idle lane of the core or creates one.
				return core.getOrCreateIdleCpu(bridge);
			}

			@Override
			public boolean taskValid(Object task) {
				// A lane stays valid only while it is still one of this core's CPUs, is not
				// destroyed and has no job running.
				return task instanceof CraftingCPUCluster lane
						&& core.allCpus().contains(lane)
						&& !lane.isDestroyed()
						&& !lane.craftingLogic.hasJob();
			}
		};
	}

	/** Core storage minus the bytes of its known jobs. */
	static long freeStorage(Object key) {
		// The key must be an OmniComputationCoreBlockEntity, as the backend's key() supplies; any
		// other object throws ClassCastException.
		OmniComputationCoreBlockEntity core = (OmniComputationCoreBlockEntity) key;
		long used = 0;
		for (CraftingCPUCluster job : core.allCpus()) {
			used = CpuReservationLedger.add(used, CpuReservations.knownJobBytes(job));
		}
		return CpuReservationLedger.subtract(core.getStorageBytes(), used);
	}

}
