/*
 * Drives a three-leg sign-in with Twitter through twitter4j. onCreate builds the client from
 * settings and gets a request token in the background, then loads the authorize page. When the
 * WebView reaches the callback address, getAccessToken trades the verifier for an access token in
 * the background and starts SocialLoginTask with the account's id and screen name. Every failure
 * shows a message and closes the screen. requestToken is shared between the two steps.
 */
package co.branevio.veam31000015;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in with Twitter (OAuth 1.0a): a request token, the authorization page in a WebView, the
 * verifier from the callback URL and the access token's account, which SocialLoginTask then
 * registers. The OAuth endpoints (TWITTER_OAUTH_URL) and the consumer key and secret are settings.
 */
public class TwitterAuthActivity extends Activity implements SocialLoginTask.SocialLoginTaskActivityInterface {
	/**
	 * Passed as the callback when the request token is requested, and matched as a prefix of
	 * WebView navigations.
	 */
	private static final String CALLBACK_URL = "veam31000015://twitter";

	private Twitter twitter;
	private RequestToken requestToken;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from trying to load the callback address
				// itself.
				if (url.startsWith(CALLBACK_URL)) {
					getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});

		final String oauthUrl = VeamUtil.getSetting(this, "TWITTER_OAUTH_URL", R.string.twitter_oauth_url);
		// Client settings come from VeamUtil.getSetting; the token URLs are formed by appending to
		// the configured OAuth base.
		twitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(VeamUtil.getSetting(this, "TWITTER_CONSUMER_KEY", R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(VeamUtil.getSetting(this, "TWITTER_CONSUMER_SECRET", R.string.twitter_consumer_secret))
				.setOAuthRequestTokenURL(oauthUrl + "request_token")
				.setOAuthAccessTokenURL(oauthUrl + "access_token")
				.build()).getInstance();

		new AsyncTask<String, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(String... params) {
				try {
					// Network calls run off the main thread, where Android would reject them.
					return twitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken token) {
				// Stored before the null check so getAccessToken can use it later.
				requestToken = token;
				if (token == null) {
					loginFailed();
				} else {
					// Built here: twitter4j's getAuthorizationURL reads its global configuration.
					webView.loadUrl(oauthUrl + "authorize?oauth_token=" + token.getToken());
				}
			}
		}.execute("");
	}

	/** The verifier is null when the user denied the sign-in. */
	private void getAccessToken(final String verifier) {
		// Called on the UI thread from the WebView client.
		if (verifier == null) {
			loginFailed();
			return;
		}
		new AsyncTask<String, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(String... params) {
				try {
					return twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken == null) {
					loginFailed();
				} else {
					// This activity is both the context and the callback, so the login result
					// comes back to onLoginFinished.
					new SocialLoginTask(TwitterAuthActivity.this, TwitterAuthActivity.this,
							String.valueOf(accessToken.getUserId()), accessToken.getScreenName()).execute();
				}
			}
		}.execute("");
	}

	private void loginFailed() {
		VeamUtil.showMessage(this, "Login failed");
		finish();
	}

	public void onLoginFinished(Integer result) {
		// Closes the screen whatever the result; SocialLoginTask has already shown the failure
		// message.
		finish();
	}

	public void doPendingOperation() {
	}
}
