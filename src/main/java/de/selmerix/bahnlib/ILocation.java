package de.selmerix.bahnlib;

import com.javadocmd.simplelatlng.LatLng;

/**
 * A station found by a location finder.
 */
public interface ILocation {

	public String getLabel();

	public String getExternalId();

	public LatLng getCoordinates();
}
