/*
 * Reads NeoECOAE computation clusters into CpuAccess snapshots and exposes them to the reservation
 * code. of turns a block entity into a snapshot, and reservations wraps that snapshot in a
 * CpuReservationBackend. The backend calls reservationKey, freeTaskCount and accountBigOrders on
 * every query, so free storage and free tasks are read live rather than taken from the snapshot. A
 * subsystem that belongs to a network cluster is handled through the network's member list and
 * key.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import cn.dancingsnow.neoecoae.blocks.entity.NEBlockEntity;
import cn.dancingsnow.neoecoae.blocks.entity.computation.ECOComputationThreadingCoreBlockEntity;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.multiblock.cluster.NECluster;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationCluster;
import cn.dancingsnow.neoecoae.multiblock.cluster.NEComputationNetworkCluster;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Bridge to the NeoECOAE computation subsystem.
 */
final class NeoEcoAeCompat {
	private NeoEcoAeCompat() {
	}

	/**
	 * Returns null for anything that is not an NE block in a computation cluster. Storage and
	 * threads are the pooled totals, an unformed block counts as destroyed and offline, and a grid
	 * is looked up only when the cluster is online.
	 */
	static CpuAccess of(BlockEntity blockEntity, boolean details) {
		if (!(blockEntity instanceof NEBlockEntity<?, ?> block)) {
			return null;
		}
		NECluster<?> cluster = block.getCluster();
		if (!(cluster instanceof NEComputationCluster computation)) {
			return null;
		}
		long storage = computation.getPooledTotalStorage();
		long threads = computation.getPooledParallelism();
		boolean formed = block.isFormed();
		boolean online = formed && computation.isActive();
		boolean destroyed = computation.isDestroyed() || !formed;
		String message = details ? "neoecoae computation subsystem storage=" + storage + "B threads=" + threads
				+ " (pooled, own storage=" + computation.getTotalStorage() + "B, own threads="
				+ computation.getOwnMaxThreads() + ", activeJobs=" + computation.getActiveCPUCount() + ")" : "";
		IGridNode node = online ? computation.getNode() : null;
		return new CpuAccess(computation, storage, threads, formed, online, destroyed, message,
				node == null ? null : node.getGrid());
	}

	@SuppressWarnings("unchecked")
	static Object reservationKey(Object cluster) {
		if (!(cluster instanceof NEComputationCluster subsystem)) {
			return null;
		}
		NEComputationNetworkCluster network = subsystem.getNetworkCluster();
		return network == null ? subsystem : network;
	}

	@SuppressWarnings("unchecked")
	static int freeTaskCount(Object cluster) {
		int free = 0;
		if (cluster instanceof NEComputationCluster subsystem) {
			NEComputationNetworkCluster network = subsystem.getNetworkCluster();
			List<NEComputationCluster> members = network == null ? List.of(subsystem) : network.getMembers();
			for (NEComputationCluster member : members) {
				if (!member.isActive()) {
					continue;
				}
				for (ECOComputationThreadingCoreBlockEntity core : member.getThreadingCores()) {
					for (ECOCraftingCPU job : core.getCpus()) {
						if (job == null && free < Integer.MAX_VALUE) {
							free++;
						}
					}
				}
			}
		}
		return free;
	}

	static CpuReservationBackend reservations(CpuAccess cpu) {
		if (!(cpu.cluster instanceof NEComputationCluster subsystem)) {
			return null;
		}
		Object key = reservationKey(subsystem);
		// The key is captured once here, and taskValid compares against it by identity, so joining
		// or leaving a network after this point invalidates every task from this backend.
		return new CpuReservationBackend() {
			@Override public Object key() { return key; }

			@Override
			@SuppressWarnings("unchecked")
			public long freeStorage() {
				return accountBigOrders(subsystem, subsystem.getAvailableStorage());
			}

			// Takes the lower of the snapshot's thread count and the current pooled parallelism,
			// so a pool that has shrunk since the snapshot limits jobs to its present size.
			@Override public long parallel() { return Math.min(cpu.threads, subsystem.getPooledParallelism()); }
			@Override public int freeTasks() { return freeTaskCount(subsystem); }
			@Override public IGrid grid() { return cpu.grid; }

			@Override
			@SuppressWarnings("unchecked")
			public boolean taskValid(Object reservation) {
				// Valid while the subsystem keeps the same reservation key and is not destroyed.
				return reservationKey(subsystem) == key
						&& !subsystem.isDestroyed();
			}
		};
	}

	/**
	 * Subtracts the storage that members report as untracked from the given amount.
	 */
	@SuppressWarnings("unchecked")
	static long accountBigOrders(Object cluster, long storage) {
		// Accepts either a single subsystem or a network; any other object returns the amount
		// unchanged. Each member whose class implements CpuUntrackedStorage has its untracked
		// amount removed through CpuReservationLedger.subtract.
		List<NEComputationCluster> members;
		if (cluster instanceof NEComputationCluster own) {
			NEComputationNetworkCluster network = own.getNetworkCluster();
			members = network == null ? List.of(own) : network.getMembers();
		} else if (cluster instanceof NEComputationNetworkCluster network) {
			members = network.getMembers();
		} else {
			return storage;
		}
		for (NEComputationCluster member : members) {
			if (member instanceof CpuUntrackedStorage accounted) {
				storage = CpuReservationLedger.subtract(storage, accounted.aud$untrackedStorage());
			}
		}
		return storage;
	}
}
