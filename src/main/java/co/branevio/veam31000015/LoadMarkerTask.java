/*
 * Runs the markers request for a north, south, east and west box on a background thread after a
 * delay, and passes the parsed answer to MapActivity.addMarker on the UI thread.
 */
package co.branevio.veam31000015;

import android.os.AsyncTask;

/**
 * Loads the checked-in users of one box (degrees) from the social server for MapActivity, after
 * waiting pendingTime ms. A cancelled task hands on nothing; null when the server can't be had.
 */
public class LoadMarkerTask extends AsyncTask<String, Void, MarkerXml> {
	private MapActivity activity;
	private String[] parameters;
	private long pendingTime;

	public LoadMarkerTask(MapActivity activity, double north, double south, double east, double west, long pendingTime) {
		this.activity = activity;
		// Kept as name and value pairs, the form the other server calls pass to getServerElement.
		this.parameters = new String[] { "north", String.valueOf(north), "south", String.valueOf(south),
				"east", String.valueOf(east), "west", String.valueOf(west) };
		this.pendingTime = pendingTime;
	}

	@Override
	protected MarkerXml doInBackground(String... params) {
		try {
			// The delay runs on the background thread; cancel(true) interrupts the sleep, which
			// ends in the catch.
			Thread.sleep(pendingTime);
			return new MarkerXml(VeamUtil.getServerElement(activity, "markers", parameters));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(MarkerXml markerXml) {
		// Receives null when the request or the parsing failed, so addMarker must accept null.
		activity.addMarker(markerXml);
	}
}
