// Replacement for the app's social server, which can't be had here, and stand-in for Twitter's
// OAuth 1.0a sign-in: see README. Alone: java stubs/server/socialserver/SocialServer.java PORT DATA.xml
// Its data file gives the owner's place, the places, users already checked in and a Twitter
// account; logins and check-ins are kept in memory. Places are in millionths of a degree.
package socialserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SocialServer {
	private final HttpServer server;
	private final Element data;
	// social_user_id -> name, image_url, place name, latitude, longitude (the last check-in)
	private final Map<String, String[]> users = new LinkedHashMap<>();
	// account id -> social_user_id
	private final Map<String, String> accounts = new HashMap<>();
	// OAuth request token -> callback URL; verifiers handed out
	private final Map<String, String> callbacks = new HashMap<>();
	private final List<String> verifiers = new ArrayList<>();

	public SocialServer(int port, String dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)).getDocumentElement();
		for (Element user : elements("user")) {
			users.put(user.getAttribute("social_user_id"), new String[] { user.getAttribute("name"), user.getAttribute("image_url"),
					user.getAttribute("place"), user.getAttribute("latitude"), user.getAttribute("longitude") });
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		SocialServer server = new SocialServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Social server at http://localhost:" + server.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		// Parameters from the query, a form body and an OAuth Authorization header alike.
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery(), "&");
		query.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&"));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		query.putAll(parameters(authorization == null ? null : authorization.replaceFirst("^OAuth ", "").replace("\"", ""), ", *"));
		String answer;
		switch (exchange.getRequestURI().getPath()) {
		case "/login":
			answer = "<login social_user_id=\"" + login(query.get("id"), query.get("name")) + "\"/>";
			break;
		case "/markers":
			answer = markers(Double.parseDouble(query.get("north")), Double.parseDouble(query.get("south")),
					Double.parseDouble(query.get("east")), Double.parseDouble(query.get("west")));
			break;
		case "/places":
			answer = places(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")));
			break;
		case "/checkin":
			String[] user = users.get(query.get("social_user_id"));
			if (user != null) {
				user[2] = query.get("name");
				user[3] = query.get("latitude");
				user[4] = query.get("longitude");
			}
			answer = "<checkin result=\"" + (user != null ? 1 : 0) + "\"/>";
			break;
		case "/oauth/request_token":
			// Checks no signature or consumer key, unlike Twitter, which refuses a request it
			// cannot verify.
			String token = "request" + callbacks.size();
			callbacks.put(token, query.get("oauth_callback"));
			answer = "oauth_token=" + token + "&oauth_token_secret=secret&oauth_callback_confirmed=true";
			break;
		case "/oauth/authorize":
			// The page the user would sign in on; with an account in the data file it is signed in at once.
			String verifier = "verifier" + verifiers.size();
			boolean signedIn = !elements("twitter").isEmpty();
			if (signedIn) {
				verifiers.add(verifier);
			}
			exchange.getResponseHeaders().set("Location", callbacks.get(query.get("oauth_token"))
					+ (signedIn ? "?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + verifier : "?denied=" + query.get("oauth_token")));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		case "/oauth/access_token":
			// A verifier is matched against all those handed out, not against its own request
			// token, and is never used up; Twitter ties each to its token and accepts it once.
			if (!verifiers.contains(query.get("oauth_verifier"))) {
				answer = null;
				break;
			}
			Element twitter = elements("twitter").get(0);
			// Every sign-in gets the same token pair here; Twitter issues one per user.
			answer = "oauth_token=access&oauth_token_secret=secret&user_id=" + twitter.getAttribute("id") + "&screen_name=" + twitter.getAttribute("screen_name");
			break;
		default:
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The account's social_user_id, registered on its first login. */
	private String login(String accountId, String name) {
		String socialUserId = accounts.get(accountId);
		if (socialUserId == null) {
			int next = 1;
			for (String id : users.keySet()) {
				next = Math.max(next, Integer.parseInt(id) + 1);
			}
			socialUserId = String.valueOf(next);
			accounts.put(accountId, socialUserId);
			users.put(socialUserId, new String[] { name, "", null, null, null });
		}
		return socialUserId;
	}

	/** Users whose last check-in lies in the box (west > east: it crosses longitude 180). */
	private String markers(double north, double south, double east, double west) {
		StringBuilder answer = new StringBuilder("<markers owner_latitude=\"" + data.getAttribute("owner_latitude")
				+ "\" owner_longitude=\"" + data.getAttribute("owner_longitude") + "\">");
		for (Map.Entry<String, String[]> entry : users.entrySet()) {
			String[] user = entry.getValue();
			if (user[2] == null || user[2].equals("UNREGISTERED")) {
				continue;
			}
			double latitude = Double.parseDouble(user[3]) / 1000000;
			double longitude = Double.parseDouble(user[4]) / 1000000;
			boolean inLongitude = west <= east ? west <= longitude && longitude <= east : west <= longitude || longitude <= east;
			if (south <= latitude && latitude <= north && inLongitude) {
				answer.append("<marker social_user_id=\"").append(entry.getKey()).append("\" name=\"").append(escape(user[0]))
						.append("\" latitude=\"").append(user[3]).append("\" longitude=\"").append(user[4])
						.append("\" image_url=\"").append(escape(user[1])).append("\"/>");
			}
		}
		return answer.append("</markers>").toString();
	}

	/** The places nearest first, at most 20. */
	private String places(double latitude, double longitude) {
		List<Element> places = elements("place");
		double scale = Math.cos(Math.toRadians(latitude));
		places.sort(Comparator.comparingDouble((Element place) -> {
			double dy = Double.parseDouble(place.getAttribute("latitude")) / 1000000 - latitude;
			double dx = Math.IEEEremainder(Double.parseDouble(place.getAttribute("longitude")) / 1000000 - longitude, 360) * scale;
			return dx * dx + dy * dy;
		}));
		StringBuilder answer = new StringBuilder("<places>");
		for (Element place : places.subList(0, Math.min(20, places.size()))) {
			answer.append("<place name=\"").append(escape(place.getAttribute("name"))).append("\" latitude=\"")
					.append(place.getAttribute("latitude")).append("\" longitude=\"").append(place.getAttribute("longitude")).append("\"/>");
		}
		return answer.append("</places>").toString();
	}

	private List<Element> elements(String tag) {
		NodeList nodes = data.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static Map<String, String> parameters(String text, String separator) {
		Map<String, String> parameters = new HashMap<>();
		if (text != null) {
			for (String pair : text.split(separator)) {
				String[] nameValue = pair.split("=", 2);
				parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
