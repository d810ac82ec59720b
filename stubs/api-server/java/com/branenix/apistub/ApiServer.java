/*
 * Serves each request on the JDK HTTP server through handle, which asks answer for a result and
 * writes it: byte arrays go out as PNG, anything else as JSON text, Store.ApiError as its HTTP
 * status with a status and error body (a 401 body has no error text), other exceptions as 500.
 * answer serves the /stub paths first, then matches /v1 paths against ROUTES in order so the first
 * fitting pattern wins, checks the API key, lets login through without a token and resolves the
 * token to a user id for every other route.
 */
package com.branenix.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's REST API server, version 1 (the real one can't be had): JDK HttpServer on
 * 127.0.0.1 and org.json, state in memory, seeded from stubs/api-server/seed.json (path relative to
 * the working directory, the project root under Maven).
 *
 * Start alone: mvn -q compile exec:java -Dexec.args=PORT (default 8080); prints one line when ready.
 * Tests: ApiServer s = ApiServer.start(0) (free port); s.getPort(); s.stop(); s.state() = the whole
 * store {users, groups, cars, cards, driveSessions, rides, ratings, reports, feedback: {id: stored
 * object, references as ids}, tokens: {token: userId}}; s.findUserByFacebookId(fbId) and
 * s.latestRide(userId) = stored objects (copies) or null; s.driver(driveSessionId, action, message) =
 * the control calls below. The app reaches it through SRARequestBuilder.s_urlAuthority =
 * "http://127.0.0.1:" + port.
 *
 * Every /v1 call: header BRANENIX-API-KEY (missing -> 400 {status 2005}); query access_token from
 * login (user/update carries it in its body as "access_token"; missing/unknown -> 401 {status 401}).
 * Errors: 400 {status, error}, status 400 (also unknown card/car ids, no open ride) or 2001 (login
 * without Facebook id/token) or 2003 (ride without a known group); 404 unknown path, user or ride id.
 * Endpoints (body -> answer):
 * - PUT login {authData{authType, access_token, expiration_date, id}, device, pushToken, deviceType}
 *   -> private User; finds or makes the user of that Facebook id (new: is_new true) and a new token
 * - PUT logout -> {} (token dropped); GET resume -> {rideSession: Ride} or {}
 * - PUT user/update (User) -> private User; stores firstName, lastName, phone, email, username,
 *   groups (ids), sets is_new false
 * - GET user/profile -> private User; GET user/{id}/profile -> public User; GET user/groups -> [Group]
 * - GET user/cars, POST user/cars (Car), DELETE user/car/{id} -> [Car] (the user's cars)
 * - POST user/card/add {card_number, expiration_month, expiration_year, security_code},
 *   DELETE user/card/{id}/delete -> PaymentAccount; GET user/cards -> [Card];
 *   PUT user/card/{id}/update (Card) -> Card
 * - POST user/feedback {message} -> Feedback
 * - POST ride/create {group (id), startTime (Date.toString() or ISO), startLoc "lat,lng", from, to,
 *   passengers} -> Ride with one offer per active drive session of that group or its subdivisions
 * - GET ride/current[&currentLoc=lat,lng] -> open Ride or {}; GET ride/{id} -> Ride; PUT ride/cancel
 *   -> Ride (statusRiderCancelled)
 * - PUT ride/offer/{driveSessionId}/accept (statusConfirmed, acceptedDriver) or /decline (offer left
 *   out, id in offerDeclines) -> Ride
 * - PUT ride/current/pay {card_id, tip} -> Ride (statusComplete, transaction; counts histories)
 * - GET ride/current/{driveSessionId}/messages, POST .../messages/send {message} -> {messages,
 *   riderUnread, driverUnread}
 * - POST ride/current/rateDriver {rating 1|-1, message} -> DriverRating (ratedByRider, driver history)
 * - POST ride/current/report {message} -> Report (statusDriverReported)
 * - PUT groups/find {email} -> [Group]: top-level groups whose domains, or their subdivisions',
 *   match the email's domain
 * "Open ride" = the caller's newest ride that is not cancelled (either side), no-show, driver
 * reported, unconfirmed past expireTime, or complete and rated; "current" calls act on it.
 * Objects (dates ISO 8601 "2014-03-01T18:30:00.000Z", points [lat, lng], money int cents; domain
 * objects have _id, createdAt, updatedAt):
 * - User public: firstName, lastName, type 2, driver_authorized, authData{authType, id},
 *   history{ridesGiven, ridesReceived, ridesCancelled, drivesCancelled, estimatedRevenue,
 *   peopleDriven, driverPositive, driverNegative, riderPositive, riderNegative,
 *   driverRatings [DriverRating], riderRatings [RiderRating]}
 * - User private (the caller) adds: phone, email, username, email_verified, is_new, authData (as
 *   sent at login), device, pushToken, deviceType, access_token, paymentAccount, groups [Group],
 *   cars [Car]
 * - PaymentAccount: cards [Card]. Card: last_four, brand, expiration_month, expiration_year,
 *   is_valid (never the number or code)
 * - Group: name, type (0 public, 1 private), domains [], subdivisions [Group], location, image "",
 *   settings{sobrioFeeScalar, sobrioFeeFlat, balancedFeeScalar, balancedFeeFlat}
 * - Car: make, model, color, year (text), licensePlate, photo (URL; as sent for a rider's car),
 *   owner
 * - DriveSession: driver User, car Car, group Group, currentLoc, baseLoc, active, price (per
 *   passenger), priceType (0 per passenger, 1 per ride), radius
 * - Ride: rider (user id), group Group, startTime, expireTime (1 h after start or now, the later),
 *   acceptedTime, startLoc, currentLoc, from, to, passengers, offers [RideOffer], offerDeclines [id],
 *   acceptedDriver RideOffer or null, statusConfirmed, statusInProgress, statusComplete, statusRiderCancelled,
 *   statusDriverCancelled, statusRiderReported, statusDriverReported, statusRiderNoShow,
 *   ratedByRider, ratedByDriver, transaction{card, last_four, tip, subtotal, fees, amount}
 * - RideOffer (no _id): driver DriveSession, price, pickupTime, riderUnread, driverUnread,
 *   messages [ChatMessage]. ChatMessage: name, role "rider"|"driver", message, user (user id)
 * - DriverRating: rating (1 up, -1 down), name, message, rider, driver (user ids), ride.
 *   Report: message, ride, reporter, driver. Feedback: message, user.
 * Control calls for the driver side (no key/token): POST /stub/driver/{driveSessionId}/ACTION, ACTION
 * = message (body {message}: a driver chat message), arrive (statusInProgress, driver at startLoc),
 * cancel (statusDriverCancelled), noshow (statusRiderNoShow); they act on the newest open ride with
 * that driver's offer (accepted, except message) and answer the Ride. GET /stub/state -> state().
 * GET /stub/car.png -> the seeded drivers' car photo (a plain PNG, stubs/api-server/car.png); a seeded
 * car's "photo" path "/stub/car.png" is stored and answered as "http://127.0.0.1:PORT/stub/car.png".
 */
public final class ApiServer {

	static final String SEED = "stubs/api-server/seed.json";
	static final String CAR_PHOTO = "stubs/api-server/car.png";
	private static final String[] ROUTES = {"PUT login", "PUT logout", "GET resume", "PUT user/update", "GET user/profile",
			"GET user/*/profile", "GET user/groups", "GET user/cars", "POST user/cars", "DELETE user/car/*", "POST user/card/add",
			"GET user/cards", "PUT user/card/*/update", "DELETE user/card/*/delete", "POST user/feedback", "POST ride/create",
			"GET ride/current", "PUT ride/cancel", "PUT ride/offer/*/accept", "PUT ride/offer/*/decline", "PUT ride/current/pay",
			"GET ride/current/*/messages", "POST ride/current/*/messages/send", "POST ride/current/rateDriver",
			"POST ride/current/report", "GET ride/*", "PUT groups/find"};

	private final HttpServer m_server;
	private final Store m_store;

	private ApiServer(int port) throws Exception {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		m_store = new Store(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8),
				"http://127.0.0.1:" + m_server.getAddress().getPort());
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public static ApiServer start(int port) throws Exception {
		return new ApiServer(port);
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public JSONObject state() throws Exception {
		return m_store.state();
	}

	public JSONObject findUserByFacebookId(String facebookId) throws Exception {
		return m_store.userByFacebookId(facebookId);
	}

	public JSONObject latestRide(String userId) throws Exception {
		return m_store.latestRide(userId);
	}

	public JSONObject driver(String driveSessionId, String action, String message) throws Exception {
		return m_store.driver(driveSessionId, action, message);
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in ready on http://127.0.0.1:" + server.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object answer;
		try {
			answer = answer(ex);
		} catch (Store.ApiError e) {
			status = e.http;
			answer = "{\"status\":" + e.code + (e.http == 401 ? "" : ",\"error\":" + JSONObject.quote(e.getMessage())) + "}";
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = "{\"status\":500,\"error\":" + JSONObject.quote(e.toString()) + "}";
		}
		byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object answer(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		String method = ex.getRequestMethod();
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		JSONObject body = readBody(ex.getRequestBody());
		if (path.equals("/stub/state") && method.equals("GET"))
			return m_store.state();
		if (path.equals("/stub/car.png") && method.equals("GET"))
			return Files.readAllBytes(Paths.get(CAR_PHOTO));
		String[] stub = path.split("/");
		if (stub.length == 5 && path.startsWith("/stub/driver/") && method.equals("POST"))
			return m_store.driver(stub[3], stub[4], body.optString("message"));
		if (!path.startsWith("/v1/"))
			throw new Store.ApiError(404, 404, "Not found");
		String[] segs = path.substring(4).split("/");
		String route = null;
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < ROUTES.length && route == null; i++)
			if (match(ROUTES[i], method, segs, ids))
				route = ROUTES[i];
		if (route == null)
			throw new Store.ApiError(404, 404, "Not found");
		String key = ex.getRequestHeaders().getFirst("BRANENIX-API-KEY");
		if (key == null || key.isEmpty())
			throw new Store.ApiError(400, 2005, "Missing BRANENIX-API-KEY header");
		if (route.equals("PUT login"))
			return m_store.login(body);
		String token = query.containsKey("access_token") ? query.get("access_token") : body.optString("access_token", null);
		String uid = m_store.auth(token);
		String id = ids.isEmpty() ? null : ids.get(0);
		String loc = query.get("currentLoc");
		switch (route) {
		case "PUT logout": return m_store.logout(token);
		case "GET resume": return m_store.resume(uid);
		case "PUT user/update": return m_store.updateUser(uid, token, body);
		case "GET user/profile": return m_store.privateUser(uid, token);
		case "GET user/*/profile": return need(m_store.publicUser(id));
		case "GET user/groups": return m_store.userGroups(uid);
		case "GET user/cars": return m_store.cars(uid);
		case "POST user/cars": return m_store.addCar(uid, body);
		case "DELETE user/car/*": return m_store.deleteCar(uid, id);
		case "POST user/card/add": return m_store.addCard(uid, body);
		case "GET user/cards": return m_store.cards(uid);
		case "PUT user/card/*/update": return m_store.updateCard(uid, id, body);
		case "DELETE user/card/*/delete": return m_store.deleteCard(uid, id);
		case "POST user/feedback": return m_store.feedback(uid, body);
		case "POST ride/create": return m_store.createRide(uid, body);
		case "GET ride/current": return m_store.currentRide(uid, loc);
		case "PUT ride/cancel": return m_store.cancelRide(uid);
		case "PUT ride/offer/*/accept": return m_store.answerOffer(uid, id, true, loc);
		case "PUT ride/offer/*/decline": return m_store.answerOffer(uid, id, false, loc);
		case "PUT ride/current/pay": return m_store.pay(uid, body);
		case "GET ride/current/*/messages": return m_store.messages(uid, id);
		case "POST ride/current/*/messages/send": return m_store.sendMessage(uid, id, body);
		case "POST ride/current/rateDriver": return m_store.rateDriver(uid, body);
		case "POST ride/current/report": return m_store.reportDriver(uid, body);
		case "GET ride/*": return m_store.refreshRide(uid, id, loc);
		default: return m_store.findGroups(body);
		}
	}

	private static Object need(Object found) {
		if (found == null)
			throw new Store.ApiError(404, 404, "Not found");
		return found;
	}

	private static boolean match(String route, String method, String[] segs, List<String> ids) {
		String[] r = route.split(" ");
		String[] parts = r[1].split("/");
		if (!r[0].equals(method) || parts.length != segs.length)
			return false;
		ids.clear();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("*"))
				ids.add(segs[i]);
			else if (!parts[i].equals(segs[i]))
				return false;
		}
		return true;
	}

	private static JSONObject readBody(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		String text = buf.toString("UTF-8").trim();
		if (text.isEmpty())
			return new JSONObject();
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			throw Store.bad("The body is not a JSON object");
		}
	}
}
