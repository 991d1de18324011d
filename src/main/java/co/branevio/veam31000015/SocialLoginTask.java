/*
 * Logs a social account in on the server on a background thread, stores the returned social user
 * id and the name on success, and reports back to the screen on the UI thread.
 */
package co.branevio.veam31000015;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Registers a signed-in social account on the social server and stores its id and name; then
 * tells the screen, and after a successful login lets its pending operation go on.
 */
public class SocialLoginTask extends AsyncTask<String, Void, Integer> {

	/**
	 * Implemented by the screen that started the login.
	 */
	public interface SocialLoginTaskActivityInterface {
		void onLoginFinished(Integer result);

		void doPendingOperation();
	}

	private Context context;
	private SocialLoginTaskActivityInterface activityInterface;
	private String id;
	private String name;

	public SocialLoginTask(Context context, SocialLoginTaskActivityInterface activityInterface, String id, String name) {
		this.context = context;
		this.activityInterface = activityInterface;
		this.id = id;
		this.name = name;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			String socialUserId = VeamUtil.getServerElement(context, "login", "id", id, "name", name).getAttribute("social_user_id");
			// An empty social_user_id counts as a failure, and nothing is stored in that case.
			if (socialUserId.length() > 0) {
				VeamUtil.setPreferenceString(context, "SOCIAL_USER_ID", socialUserId);
				VeamUtil.setPreferenceString(context, "SOCIAL_USER_NAME", name);
				return 1;
			}
		} catch (Exception e) {
		}
		// Reached on an empty id or on any exception from the request.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The failure message is shown before the screen hears the result.
		if (result == 0) {
			VeamUtil.showMessage(context, "Login failed");
		}
		activityInterface.onLoginFinished(result);
		if (result == 1) {
			// Runs only after onLoginFinished and only on success, so the screen sees the finished
			// login before its pending work resumes.
			activityInterface.doPendingOperation();
		}
	}
}
