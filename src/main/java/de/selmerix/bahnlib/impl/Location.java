/*
 * Holds one stop found by the location finders: a display label, an external id and coordinates,
 * with no setters after construction.
 */
package de.selmerix.bahnlib.impl;

import com.javadocmd.simplelatlng.LatLng;

import de.selmerix.bahnlib.ILocation;

public class Location implements ILocation {
	
	private String mLabel;
	private String mExternalId;
	private LatLng mCoordinates;
	
	public Location(String pLabel, String pExternalId, LatLng pCoordinates) {
		mLabel = pLabel;
		mExternalId = pExternalId;
		mCoordinates = pCoordinates;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String getExternalId() {
		return mExternalId;
	}

	@Override
	public LatLng getCoordinates() {
		return mCoordinates;
	}
	
	@Override
	public String toString() {
		// Prints only the label and the id; the coordinates are left out.
		return "{label='" + getLabel() + "', mExternalId='" + getExternalId() + "'}";
	}
}
