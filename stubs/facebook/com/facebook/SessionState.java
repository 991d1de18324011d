// Stand-in for the Facebook SDK (a sign-in service, not served): see README.
package com.facebook;

public enum SessionState {
	/**
	 * Only two of the SDK's states.
	 */
	OPENED, CLOSED_LOGIN_FAILED
}
