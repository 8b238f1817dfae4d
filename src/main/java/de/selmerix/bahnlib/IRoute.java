package de.selmerix.bahnlib;

import java.util.List;

/**
 * The rides of one connection, in travel order.
 */
public interface IRoute {

	public List<IRide> getRides();

	public IRide getRides(int pRide);

	public IRide getFirstRide();

	public IRide getLastRide();

	public long getDepartureTime();

	public long getArrivalTime();
}
