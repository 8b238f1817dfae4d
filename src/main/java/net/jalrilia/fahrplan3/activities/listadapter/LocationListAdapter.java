/*
 * Base adapter that keeps locations sorted by straight-line distance to a reference point. The
 * point is the device's last known location when the adapter is built, or a random LatLng when
 * there is none; setLatestCoordinates replaces it and resorts. addLocation skips labels already
 * seen (ignoring case), then inserts and resorts. setLocations swaps in a list as given, without
 * sorting, dedup or notification. Subclasses supply the row views.
 */
package net.jalrilia.fahrplan3.activities.listadapter;

import android.content.Context;
import android.location.Location;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;

import de.selmerix.bahnlib.ILocation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jalrilia.fahrplan3.helper.LocationUtil;

public abstract class LocationListAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * The comparator reads mLatestCoordinates at compare time, so the list must be resorted
	 * whenever the point changes.
	 */
	private final DistanceComparator mDistanceComparator;
	private List<ILocation> mLocations = new LinkedList<>();
	/**
	 * Lower-cased labels seen by addLocation; setLocations does not touch it, so a label added
	 * earlier still blocks re-adding after the list is replaced.
	 */
	private final Set<String> mLabelSet = new HashSet<>();
	private LatLng mLatestCoordinates;

	public LocationListAdapter(Context context) {
		mDistanceComparator = new DistanceComparator();
		Location lastKnownLocation = LocationUtil.getLastKnownLocation(context);
		if (lastKnownLocation != null) {
			mLatestCoordinates = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
		} else {
			// Without a known position the order is arbitrary until setLatestCoordinates supplies
			// real coordinates.
			mLatestCoordinates = LatLng.random();
		}
	}

	/**
	 * For example, "Köln Hbf" is ignored after "köln hbf". Each accepted add resorts the whole
	 * list.
	 */
	public synchronized void addLocation(ILocation loc) {
		if (!mLabelSet.contains(loc.getLabel().toLowerCase())) {
			mLabelSet.add(loc.getLabel().toLowerCase());
			mLocations.add(loc);
			Collections.sort(mLocations, mDistanceComparator);
			notifyDataSetChanged();
		}
	}

	public synchronized void setLatestCoordinates(LatLng latlng) {
		mLatestCoordinates = latlng;
		Collections.sort(mLocations, mDistanceComparator);
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list object itself, so later addLocation calls append to it. Sorting and
	 * notifyDataSetChanged are left to the caller, as FilterableLocationListAdapter does.
	 */
	public synchronized void setLocations(List<ILocation> locations) {
		mLocations = locations;
	}

	public synchronized List<ILocation> getLocations() {
		return mLocations;
	}

	@Override
	public int getCount() {
		return mLocations.size();
	}

	@Override
	public ILocation getItem(int position) {
		return mLocations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the external id's hash rather than the position, so a location keeps
		// its id across resorts, matching hasStableIds.
		return mLocations.get(position).getExternalId().hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mLocations.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public int getItemViewType(int i) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	private class DistanceComparator implements Comparator<ILocation> {
		@Override
		public int compare(ILocation lhs, ILocation rhs) {
			// The difference in metres is truncated to int: 1200.7 m against 1200.2 m gives 0.5,
			// which becomes 0, so the two count as equal.
			return (int) (LatLngTool.distance(lhs.getCoordinates(), mLatestCoordinates, LengthUnit.METER) -
					LatLngTool.distance(rhs.getCoordinates(), mLatestCoordinates, LengthUnit.METER));
		}
	}
}
