/*
 * Mutable holder for one leg of a route, filled through its setters by DBRouteParser and read
 * through IRide.
 */
package de.selmerix.bahnlib.impl.dbahn;

import de.selmerix.bahnlib.IRide;

public class DBRide implements IRide {
	
	/**
	 * Departure and arrival are epoch milliseconds taken from Calendar.getTime().getTime() by the
	 * parser; both stay 0 until set.
	 */
	private long mDepartureTime;
	private long mArrivalTime;
	private String mArrivalStation;
	private String mDepartureStation;
	/**
	 * Details hold the text between a time and the next line break, with tags removed and HTML
	 * entities replaced.
	 */
	private String mDepartureDetails;
	private String mArrivalDetails;
	/**
	 * The means of travel is the bold span after the departure station, with runs of spaces
	 * collapsed by reduceSpaces.
	 */
	private String mMeansOfTravel;
	
	@Override
	public String getMeansOfTravel() {
		return mMeansOfTravel;
	}
	
	public void setMeansOfTravel(String pDescription) {
		mMeansOfTravel = pDescription;
	}

	@Override
	public long getDepartureTime() {
		return mDepartureTime;
	}

	public void setDepartureTime(long pDepartureTime) {
		mDepartureTime = pDepartureTime;
	}
	
	@Override
	public String getArrivalStation() {
		return mArrivalStation;
	}
	
	public void setArrivalStation(String pArrivalStation) {
		mArrivalStation = pArrivalStation;
	}

	@Override
	public String getDepartureStation() {
		return mDepartureStation;
	}
	

	public void setDepartureDetails(String pDepartureDetails) {
		mDepartureDetails = pDepartureDetails;
	}

	public void setArrivalDetails(String pArrivalDetails) {
		mArrivalDetails = pArrivalDetails;
	}
	
	public void setDepartureStation(String pDepartureStation) {
		mDepartureStation = pDepartureStation;
	}

	@Override
	public String getDepartureDetails() {
		return mDepartureDetails;
	}

	@Override
	public long getArrivalTime() {
		return mArrivalTime;
	}

	public void setArrivalTime(long pArrivalTime) {
		mArrivalTime = pArrivalTime;
	}	
	
	@Override
	public String getArrivalDetails() {
		return mArrivalDetails;
	}
}
