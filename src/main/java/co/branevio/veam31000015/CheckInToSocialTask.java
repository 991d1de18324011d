/*
 * Sends one check-in request on a background thread and hands an integer result to MapActivity on
 * the UI thread, so MapActivity's callback can update its views directly.
 */
package co.branevio.veam31000015;

import android.os.AsyncTask;

/**
 * Checks the signed-in account in at a place (millionths of a degree, as strings) on the social
 * server, then tells MapActivity the result: 1 when it was taken, else 0.
 */
public class CheckInToSocialTask extends AsyncTask<String, Void, Integer> {
	private MapActivity activity;
	private String name;
	private String latitude;
	private String longitude;

	public CheckInToSocialTask(MapActivity activity, String name, String latitude, String longitude) {
		this.activity = activity;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			// The server's result attribute goes through VeamUtil.parseInt; any failure of the
			// request or the reading lands in the catch and reports 0.
			return VeamUtil.parseInt(VeamUtil.getServerElement(activity, "checkin", "social_user_id", VeamUtil.getSocialUserId(activity),
					"name", name, "latitude", latitude, "longitude", longitude).getAttribute("result"));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		activity.onCheckInFinished(result);
	}
}
