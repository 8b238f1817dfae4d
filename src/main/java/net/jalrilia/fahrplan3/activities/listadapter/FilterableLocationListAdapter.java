/*
 * Adds type-ahead search to the location list. Each filter pass first cancels the pending lookup.
 * It then either serves the trimmed query from an in-memory cache or starts an asynchronous
 * suggestion lookup on a DBLocationFinder. Cached hits reach publishResults through the Filter's
 * results. Fresh lookups arrive in FetchSuggestionsCallback, which caches them per query, replaces
 * the list and notifies the view itself. Progress goes to the abstract setProgress: 10 at start,
 * climbing by 10 up to 90 with updates, 100 when done, and 0 on error or on a cancel before
 * finishing.
 */
package net.jalrilia.fahrplan3.activities.listadapter;

import android.content.Context;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import de.selmerix.bahnlib.ILocation;
import de.selmerix.bahnlib.ILocationFinder;
import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.IAsyncCallback;
import de.selmerix.bahnlib.impl.dbahn.DBLocationFinder;

import java.util.HashMap;
import java.util.List;

public abstract class FilterableLocationListAdapter extends LocationListAdapter implements Filterable {
	/**
	 * Only the handle of the most recent lookup is kept, so cancelAsyncJobs can reach just that
	 * one; it stays null until the first uncached query.
	 */
	private CancelHandle mCancelHandle = null;
    private ILocationFinder mLocationFinder = new DBLocationFinder();
	/**
	 * Maps trimmed query text to the list it produced; nothing here removes entries, so the cache
	 * grows with each distinct query for the adapter's lifetime.
	 */
	private HashMap<String, List<ILocation>> mSearchCache = new HashMap<String, List<ILocation>>();

	public FilterableLocationListAdapter(Context context) {
		super(context);
	}

	public abstract void setProgress(int progress);

	/**
	 * Runs at the start of every filter pass, so the lookup for an older query is stopped before a
	 * newer one starts.
	 */
	public void cancelAsyncJobs() {
		if (mCancelHandle != null) {
			mCancelHandle.cancel(true);
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				cancelAsyncJobs();

				// The length check runs before trimming, so text of only spaces passes and is
				// looked up as an empty string. Null or empty text leaves the results empty, and
				// the current list stays.
				if (charSequence != null && charSequence.length() > 0) {
					// Trimming lets "Bonn " and "Bonn" share one cache entry.
					final String s = charSequence.toString().trim();
					Log.d("Filter", s);
					if (mSearchCache.containsKey(s)) {
						// This runs on the filter's worker thread, so the cached list is handed to
						// publishResults, which runs on the main thread.
						results.values = mSearchCache.get(s);
					} else {
						// The lookup reports through the callback rather than through
						// FilterResults, so this pass returns at once with empty results.
						mCancelHandle = mLocationFinder.suggestLocations(s, new FetchSuggestionsCallback(s));
					}
				}

				// Empty unless the query was cached; a lookup changes the list through setLocations
				// and notifyDataSetChanged, not through these results.
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// Values are null for an uncached query, so only a redraw happens here; the list
				// changes later when onFinished fires.
				if (filterResults.values != null) {
					setLocations((List<ILocation>) filterResults.values);
					setProgress(100);
				}
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Each lookup gets its own callback holding its query, so the result is cached under the text
	 * that started it, even if the user has typed on since.
	 */
	private class FetchSuggestionsCallback implements IAsyncCallback<List<ILocation>, ILocation> {
		private String mQuery;
		/**
		 * Set only in onFinished, so a cancel that arrives after completion keeps the bar at 100
		 * instead of resetting it to 0.
		 */
		private boolean mCouldFinish = false;
		private int mProgress;

		public FetchSuggestionsCallback(String query) {
			mQuery = query;
		}

		@Override
		public void onPreStart() {
			Log.d("Filter", "onPreStart");
			mProgress = 10;
			setProgress(mProgress);
		}

		@Override
		public void onUpdate(ILocation progressResult) {
			Log.d("Filter", "onUpdate");
			// Capped below 100: start at 10, eight updates reach 90, and further updates stay at
			// 90. Only onFinished shows 100.
			if (mProgress < 90) {
				mProgress += 10;
			}
			setProgress(mProgress);
		}

		@Override
		public void onCancel() {
			Log.d("Filter", "onCancel");
			if (mCouldFinish) {
				setProgress(100);
			} else {
				setProgress(0);
			}
		}

		@Override
		public void onFinished(List<ILocation> result) {
			Log.d("Filter", result.size() + " locations found");
			mCouldFinish = true;
			// The result is cached before it is shown, so retyping the same text is served by
			// performFiltering without a new lookup.
			mSearchCache.put(mQuery, result);
			setLocations(result);
			notifyDataSetChanged();
			setProgress(100);
		}

		@Override
		public void onError(Exception ex) {
			Log.d("Filter", "Failed: " + ex.getMessage());
			// A failed lookup stores nothing in the cache, so the same query is looked up again
			// next time.
			setProgress(0);
		}
	}
}
