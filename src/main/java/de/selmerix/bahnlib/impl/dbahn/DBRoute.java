/*
 * Wraps the ordered rides of one connection; the route's departure comes from the first ride and
 * its arrival from the last.
 */
package de.selmerix.bahnlib.impl.dbahn;

import de.selmerix.bahnlib.IRide;
import de.selmerix.bahnlib.IRoute;

import java.util.List;

public class DBRoute implements IRoute {

	/**
	 * The given list itself is stored, so getRides hands out that same list and later changes to
	 * it show in every getter.
	 */
	private final List<IRide> mRides;
	
	public DBRoute(List<IRide> pRides) {
		mRides = pRides;
	}

	@Override
	public List<IRide> getRides() {
		return mRides;
	}

	@Override
	public IRide getFirstRide() {
		// With an empty list this method, getLastRide and both time getters throw
		// IndexOutOfBoundsException; the parser returns such a route when the page holds no rides.
		return mRides.get(0);
	}
	
	@Override
	public IRide getLastRide() {
		return mRides.get(mRides.size() -1);
	}

	@Override
	public IRide getRides(int pRide) {
		return mRides.get(pRide);
	}

	@Override
	public long getDepartureTime() {
		return getFirstRide().getDepartureTime();
	}

	@Override
	public long getArrivalTime() {
		return getLastRide().getArrivalTime();
	}
}
