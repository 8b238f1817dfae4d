package de.selmerix.bahnlib;

import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.IAsyncCallback;

import java.util.List;

/**
 * Looks up stations by name or near a position; every match is reported as an update.
 */
public interface ILocationFinder {

	public CancelHandle suggestLocations(String pSearchTerm,
			IAsyncCallback<List<ILocation>, ILocation> pCallback);

	public CancelHandle suggestLocations(android.location.Location pLocation,
			IAsyncCallback<List<ILocation>, ILocation> pCallback);
}
