/*
 * Fetches the places near one fix on a background thread and hands them, or null on any failure,
 * to MapActivity.setPlace on the UI thread.
 */
package co.branevio.veam31000015;

import android.os.AsyncTask;

/** Loads the places near a location fix from the social server for MapActivity's check-in list. */
public class LoadPlaceTask extends AsyncTask<String, Void, PlaceXml> {
	private MapActivity activity;
	private double latitude;
	private double longitude;

	public LoadPlaceTask(MapActivity activity, double latitude, double longitude) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected PlaceXml doInBackground(String... params) {
		try {
			return new PlaceXml(VeamUtil.getServerElement(activity, "places",
					"latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaceXml placeXml) {
		activity.setPlace(placeXml);
	}
}
