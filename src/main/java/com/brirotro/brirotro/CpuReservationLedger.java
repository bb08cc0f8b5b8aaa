/*
 * Tracks per-subject claims on one CPU's storage, parallelism and task slots, all under the
 * instance lock. A reservation is admitted only if it fits after other subjects' claims, and
 * totals saturate instead of overflowing.
 */
package com.brirotro.brirotro;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CpuReservationLedger
{
	record Claim(long storage, long parallel, boolean task)
	{
	}

	private final Map<UUID, Claim> claims = new HashMap<>();

	synchronized boolean reserve(UUID subject, long storage, long parallel, boolean task, long freeStorage,
			long totalParallel, int freeTasks)
	{
		return reserve(subject, storage, parallel, task, freeStorage, totalParallel, freeTasks, false);
	}

	synchronized boolean reserve(UUID subject, long storage, long parallel, boolean task, long freeStorage,
			long totalParallel, int freeTasks, boolean independentResources)
	{
		return reserve(subject, storage, parallel, task, freeStorage, totalParallel, freeTasks,
				independentResources, independentResources);
	}

	synchronized boolean reserve(UUID subject, long storage, long parallel, boolean task, long freeStorage,
			long totalParallel, int freeTasks, boolean independentStorage, boolean independentParallel)
	{
		// Zero or negative requests and negative capacities are always rejected.
		if (storage <= 0 || parallel <= 0 || freeStorage < 0 || totalParallel < 0 || freeTasks < 0)
			return false;

		long availableStorage = freeStorage;
		long availableParallel = totalParallel;
		int availableTasks = freeTasks;
		for (var entry : claims.entrySet())
		{
			// The subject's own earlier claim is ignored, so reserving again replaces it instead
			// of stacking on top of it.
			if (entry.getKey().equals(subject))
				continue;
			var claim = entry.getValue();
			// Independent storage or parallelism means other claims do not consume it, so only
			// this request is checked against the full amount.
			if (!independentStorage)
				availableStorage = subtract(availableStorage, claim.storage);
			if (!independentParallel)
				availableParallel = subtract(availableParallel, claim.parallel);
			if (claim.task)
				availableTasks--;
		}

		// A task request needs at least one slot left after other task-holding claims.
		if (storage > availableStorage || parallel > availableParallel || (task && availableTasks <= 0))
			return false;
		claims.put(subject, new Claim(storage, parallel, task));
		return true;
	}

	synchronized void release(UUID subject)
	{
		claims.remove(subject);
	}

	synchronized Claim get(UUID subject)
	{
		return claims.get(subject);
	}

	synchronized boolean isEmpty()
	{
		return claims.isEmpty();
	}

	synchronized long storage()
	{
		long total = 0;
		for (var claim : claims.values())
			total = add(total, claim.storage);
		return total;
	}

	synchronized long parallel()
	{
		long total = 0;
		for (var claim : claims.values())
			total = add(total, claim.parallel);
		return total;
	}

	synchronized int tasks()
	{
		int total = 0;
		for (var claim : claims.values())
		{
			if (claim.task)
				total++;
		}
		return total;
	}

	static long subtract(long available, long reserved)
	{
		// The result never drops below zero. For example, 100 minus 150 gives 0.
		return Math.max(0, available - Math.min(available, reserved));
	}

	static long add(long first, long second)
	{
		// The sum saturates at Long.MAX_VALUE instead of wrapping to a negative value.
		return Long.MAX_VALUE - first < second ? Long.MAX_VALUE : first + second;
	}
}
