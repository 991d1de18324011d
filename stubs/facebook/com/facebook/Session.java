// Stand-in for the Facebook SDK (a sign-in service, not served): see README.
// No account is signed in, so every login fails, until a test's own call to setTestAccount.
package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static GraphUser testAccount;
	final GraphUser user;

	private Session(GraphUser user) {
		this.user = user;
	}

	/** For tests only: the account that later logins sign in; null signs none in. */
	public static void setTestAccount(GraphUser account) {
		testAccount = account;
	}

	/**
	 * Ignores allowLoginUI and calls back at once; the SDK may show its login screen first.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(testAccount);
		callback.call(session, session.isOpened() ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, null);
		return session;
	}

	public boolean isOpened() {
		return user != null;
	}
}
