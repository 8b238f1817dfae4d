package de.selmerix.bahnlib;

/**
 * One ride of a route; times are epoch milliseconds.
 */
public interface IRide {

	public String getMeansOfTravel();

	public long getDepartureTime();

	public String getDepartureStation();

	public String getDepartureDetails();

	public long getArrivalTime();

	public String getArrivalStation();

	public String getArrivalDetails();
}
