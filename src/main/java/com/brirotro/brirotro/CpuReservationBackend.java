/*
 * Describes a reservable CPU's capacity. By default, resources count as shared, and task tokens
 * are plain objects that always stay valid and need no release.
 */
package com.brirotro.brirotro;

import appeng.api.networking.IGrid;

import java.util.UUID;

interface CpuReservationBackend
{
	Object key();

	long freeStorage();

	long parallel();

	int freeTasks();

	default boolean independentResources()
	{
		return false;
	}

	default boolean independentStorage()
	{
		return independentResources();
	}

	default Object acquireTask(UUID subject)
	{
		return new Object();
	}

	default boolean taskValid(Object token)
	{
		return true;
	}

	default void releaseTask(Object token)
	{
	}

	IGrid grid();
}
