// Stand-in for the Facebook SDK (a sign-in service, not served): see README.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		// Calls back at once, unlike the SDK.
		callback.onCompleted(session.user, new Response());
	}
}
