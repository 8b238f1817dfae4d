/*
 * Looks up stop suggestions, either by search term or by device position, each as an AsyncJob
 * handed to the shared IAsyncUtil. Each job issues an HTTP GET, streams the JSON response with
 * Gson's JsonReader and turns each entry into a Location. It emits each Location as an update as
 * soon as it is read and returns the full list to onFinished. The connection manager is shut down
 * in a finally block whether parsing succeeds or throws, and the CancelHandle from run goes back
 * to the caller.
 */
package de.selmerix.bahnlib.impl.dbahn;

import com.google.gson.stream.JsonReader;
import com.javadocmd.simplelatlng.LatLng;

import de.selmerix.bahnlib.ILocation;
import de.selmerix.bahnlib.ILocationFinder;
import de.selmerix.bahnlib.SingletonConfig;
import de.selmerix.bahnlib.async.AsyncJob;
import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.FetchHtmlJob;
import de.selmerix.bahnlib.async.IAsyncCallback;
import de.selmerix.bahnlib.async.IAsyncUtil;
import de.selmerix.bahnlib.impl.Location;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DBLocationFinder implements ILocationFinder {
	
	/**
	 * Query prefix for the term search; the encoded search term is appended after the final S=
	 * parameter.
	 */
	private String SEARCH_BY_TERM_URL = "https://reiseauskunft.bahn.de/bin/ajax-getstop.exe/dn?"
			+ "encoding=utf-8"
			+ "&L=vs_test_fsugg_getstop"
			+ "&start=1"
			+ "&tpl=sls"
			+ "&REQ0JourneyStopsB=12"
			+ "&REQ0JourneyStopsS0A=7"
			+ "&getstop=1"
			+ "&noSession=yes"
			+ "&iER=yes"
			+ "&REQ0JourneyStopsS0a=131072"
			+ "&REQ0JourneyStopsS0o=8"
			+ "&js=true"
			+ "&S=";
	
	/**
	 * Read from SingletonConfig when the finder is created, so a later replacement there does not
	 * reach this instance.
	 */
	private IAsyncUtil mAsyncUtil = SingletonConfig.mAsyncUtil;

	@Override
	public CancelHandle suggestLocations(final String pSearchTerm,
			IAsyncCallback<List<ILocation>, ILocation> pCallback) {
		
		AsyncJob<List<ILocation>, ILocation> job = new AsyncJob<List<ILocation>, ILocation>() {
			
			@SuppressWarnings("deprecation")
			@Override
			protected List<ILocation> doJob() throws Exception {
				
				// The term is percent-encoded as ISO-8859-1 bytes before being appended.
				final String requestUrl = SEARCH_BY_TERM_URL + URLEncoder.encode(pSearchTerm, "ISO-8859-1");			
				HttpClient client = new DefaultHttpClient();
				try {
					HttpGet request = new HttpGet(requestUrl);
					HttpResponse response = client.execute(request);
					InputStreamReader input = FetchHtmlJob.openReader(response);
					// Drops a fixed eight-character prefix so the reader starts at the JSON object
					// that beginObject expects; the response must carry exactly that prefix.
					input.skip(8);
					JsonReader reader = new JsonReader(input);			
				
					// Expects an object whose first member, whatever its name, is the array of
					// suggestions; members after that array are never read.
					reader.beginObject();
					reader.nextName();
					reader.beginArray();
				
					List<ILocation> locations = new LinkedList<ILocation>();
				
					while(reader.hasNext()) {
						reader.beginObject();

						String label = null;
						String extId = null;
						String xCoord = null;
						String yCoord = null;
					
						// Reads the members of one entry in any order; unknown members are
						// skipped, and a repeated name keeps its last value.
						while(reader.hasNext()) {
							String name = reader.nextName();
							switch(name) {
							case "value": label = reader.nextString(); break;
							case "id": extId = reader.nextString(); break;
							case "xcoord": xCoord = reader.nextString(); break;
							case "ycoord": yCoord = reader.nextString(); break;
							default: reader.skipValue();
							}
						}
					
						// Entries missing any of the four fields are dropped without notice, while
						// endObject still consumes them so the loop stays aligned; the y
						// coordinate becomes latitude and the x coordinate becomes longitude.
						if(label != null && extId != null && yCoord != null && xCoord != null) {
							double lat = DBUrlBuilder.makeDoubleFromDBCoordinate(yCoord);
							double lon = DBUrlBuilder.makeDoubleFromDBCoordinate(xCoord);
							ILocation loc = new Location(label, extId, new LatLng(lat, lon));
							locations.add(loc);
							// Emitted while parsing continues, so onUpdate can see locations
							// before onFinished delivers the list; after a cancel, none are
							// posted.
							emitUpdate(loc); 
						}
						reader.endObject();
					}
					reader.close();
				
					return locations;
				} finally {
					// Closes the connection, and with it the response stream.
					client.getConnectionManager().shutdown();
				}
			}
		};
		
		// The callback must be set before run, because run calls onPreStart right away through
		// getCallback.
		job.setCallback(pCallback);
		
		return mAsyncUtil.run(job);
	}

	@Override
	public CancelHandle suggestLocations(final android.location.Location pLocation,
			IAsyncCallback<List<ILocation>, ILocation> pCallback) {
		
		AsyncJob<List<ILocation>, ILocation> job = new AsyncJob<List<ILocation>, ILocation>() {
			
			@Override
			protected List<ILocation> doJob() throws Exception {
				
				final String requestUrl = new DBUrlBuilder().buildGPSUrl(pLocation.getLatitude(), pLocation.getLongitude());
				
				HttpClient client = new DefaultHttpClient();
				try {
					HttpGet request = new HttpGet(requestUrl);
					HttpResponse response = client.execute(request);
				
					// Unlike the term search, this body is decoded with the platform default
					// charset and is read from its first character.
					JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
					List<ILocation> locations = new LinkedList<ILocation>();
								
					// Expects an object whose first member is an array; the object may hold
					// nothing after it, or endObject throws.
					reader.beginObject();
				
					reader.nextName();
					reader.beginArray();
					{
						while(reader.hasNext()) {
							// Each entry is an array of exactly three items: the name, a second
							// string that is ignored, and a two-item array holding longitude then
							// latitude as strings. Any extra item makes the closing endArray
							// throw.
							reader.beginArray();
						
							String name = reader.nextString();
							reader.nextString();
						
							reader.beginArray();
							double lon = Double.parseDouble(reader.nextString());
							double lat = Double.parseDouble(reader.nextString());
							reader.endArray();
						
							// The external id is the decimal hashCode of the name, so stops with
							// equal names share an id.
							ILocation loc = new Location(name, String.valueOf(name.hashCode()), new LatLng(lat, lon));
							locations.add(loc);
							emitUpdate(loc);
						
							reader.endArray();
						}
					}
					reader.endArray();
				
					reader.endObject();
					reader.close();
				
					return locations;
				} finally {
					// Closes the connection, and with it the response stream.
					client.getConnectionManager().shutdown();
				}
			}
		};
		
		job.setCallback(pCallback);
		
		return mAsyncUtil.run(job);
	}
}
