package com.branenix.apistub;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory state of the API stand-in (stored objects hold ids; the views embed full objects) and
 * every operation the endpoints and control calls perform. All methods run under this object's lock.
 */
final class Store {

	static final class ApiError extends RuntimeException {
		final int http;
		final int code;

		ApiError(int http, int code, String message) {
			super(message);
			this.http = http;
			this.code = code;
		}
	}

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	private static final String[] KINDS = {"users", "groups", "cars", "cards", "driveSessions", "rides", "ratings", "reports", "feedback"};

	private final Map<String, Map<String, JSONObject>> m_data = new LinkedHashMap<String, Map<String, JSONObject>>();
	private final Map<String, String> m_tokens = new LinkedHashMap<String, String>();
	private int m_nextId = 1;

	/** base: the stand-in's own address, which seeded photo paths ("/stub/...") are served under. */
	Store(String seedText, String base) throws Exception {
		JSONObject seed = new JSONObject(seedText);
		for (String kind : KINDS) {
			m_data.put(kind, new LinkedHashMap<String, JSONObject>());
			JSONArray list = seed.optJSONArray(kind);
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject o = list.optJSONObject(i);
				stamp(o, o.optString("_id"));
				m_data.get(kind).put(o.optString("_id"), o);
			}
		}
		for (JSONObject u : m_data.get("users").values())
			initUser(u);
		for (JSONObject car : m_data.get("cars").values())
			if (car.optString("photo").startsWith("/"))
				car.put("photo", base + car.optString("photo"));
		for (JSONObject g : m_data.get("groups").values()) {
			JSONArray subs = g.optJSONArray("subdivisions");
			for (int i = 0; subs != null && i < subs.length(); i++)
				get("groups", subs.optString(i)).put("parent", g.optString("_id"));
		}
	}

	// ---- helpers

	static String now() {
		return ISO.format(Instant.now());
	}

	static String iso(Instant t) {
		return ISO.format(t);
	}

	/** Reads the ISO form the client writes, or the Date.toString() text Ride.CreateNewRide sends. */
	static Instant parseDate(String s) {
		try {
			return OffsetDateTime.parse(s).toInstant();
		} catch (Exception e) {
			try {
				return ZonedDateTime.parse(s, DATE_TEXT).toInstant();
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/** "lat,lng" text (as the client sends points) or an array -> [lat, lng]; null if unreadable. */
	static JSONArray point(Object v) throws Exception {
		if (v instanceof JSONArray)
			return (JSONArray) v;
		if (!(v instanceof String))
			return null;
		String[] p = ((String) v).split(",");
		if (p.length == 4)
			p = new String[] {p[0] + "." + p[1], p[2] + "." + p[3]};
		if (p.length != 2)
			return null;
		try {
			return new JSONArray().put(Double.parseDouble(p[0].trim())).put(Double.parseDouble(p[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static JSONObject copy(JSONObject o) throws Exception {
		return o == null ? null : new JSONObject(o.toString());
	}

	static ApiError bad(String message) {
		return new ApiError(400, 400, message);
	}

	private String newId(String prefix) {
		return prefix + "-" + (m_nextId++);
	}

	private static JSONObject stamp(JSONObject o, String id) throws Exception {
		o.put("_id", id);
		if (!o.has("createdAt"))
			o.put("createdAt", now());
		o.put("updatedAt", o.optString("createdAt"));
		return o;
	}

	private JSONObject add(String kind, String prefix, JSONObject o) throws Exception {
		stamp(o, newId(prefix));
		m_data.get(kind).put(o.optString("_id"), o);
		return o;
	}

	private JSONObject get(String kind, String id) {
		return id == null ? null : m_data.get(kind).get(id);
	}

	private JSONObject need(String kind, String id, String what) {
		JSONObject o = get(kind, id);
		if (o == null)
			throw new ApiError(404, 404, what + " not found");
		return o;
	}

	private static void touch(JSONObject o) throws Exception {
		o.put("updatedAt", now());
	}

	private static void inc(JSONObject o, String key, int by) throws Exception {
		o.put(key, o.optInt(key, 0) + by);
	}

	private static JSONArray without(JSONArray a, String value) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; a != null && i < a.length(); i++)
			if (!a.optString(i).equals(value))
				out.put(a.get(i));
		return out;
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optString(i).equals(value))
				return true;
		return false;
	}

	private void initUser(JSONObject u) throws Exception {
		for (String k : new String[] {"groups", "cars", "cards"})
			if (!u.has(k))
				u.put(k, new JSONArray());
		if (!u.has("type"))
			u.put("type", 2);
		if (!u.has("driver_authorized"))
			u.put("driver_authorized", false);
		JSONObject h = u.optJSONObject("history");
		if (h == null)
			u.put("history", h = new JSONObject());
		for (String k : new String[] {"ridesGiven", "ridesReceived", "ridesCancelled", "drivesCancelled", "estimatedRevenue",
				"peopleDriven", "driverPositive", "driverNegative", "riderPositive", "riderNegative"})
			if (!h.has(k))
				h.put(k, 0);
		for (String k : new String[] {"driverRatings", "riderRatings"})
			if (!h.has(k))
				h.put(k, new JSONArray());
	}

	// ---- views (what the client reads)

	JSONObject groupView(String id) throws Exception {
		JSONObject g = copy(get("groups", id));
		if (g == null)
			return null;
		g.remove("parent");
		JSONArray subs = new JSONArray();
		JSONArray ids = g.optJSONArray("subdivisions");
		for (int i = 0; ids != null && i < ids.length(); i++)
			subs.put(groupView(ids.optString(i)));
		g.put("subdivisions", subs);
		return g;
	}

	private JSONArray views(String kind, JSONArray ids) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject o = kind.equals("groups") ? groupView(ids.optString(i)) : copy(get(kind, ids.optString(i)));
			if (o != null)
				out.put(o);
		}
		return out;
	}

	JSONObject accountView(JSONObject u) throws Exception {
		JSONObject a = new JSONObject();
		a.put("_id", "acct-" + u.optString("_id"));
		a.put("createdAt", u.optString("createdAt"));
		a.put("cards", views("cards", u.optJSONArray("cards")));
		return a;
	}

	JSONObject publicUser(String id) throws Exception {
		JSONObject u = get("users", id);
		if (u == null)
			return null;
		JSONObject v = new JSONObject();
		for (String k : new String[] {"_id", "createdAt", "updatedAt", "firstName", "lastName", "type", "driver_authorized"})
			if (u.has(k))
				v.put(k, u.get(k));
		JSONObject auth = u.optJSONObject("authData");
		if (auth != null)
			v.put("authData", new JSONObject().put("authType", auth.optString("authType", "facebook")).put("id", auth.optString("id")));
		JSONObject h = copy(u.optJSONObject("history"));
		h.put("driverRatings", views("ratings", h.optJSONArray("driverRatings")));
		h.put("riderRatings", views("ratings", h.optJSONArray("riderRatings")));
		v.put("history", h);
		return v;
	}

	JSONObject privateUser(String id, String token) throws Exception {
		JSONObject u = get("users", id);
		JSONObject v = publicUser(id);
		for (String k : new String[] {"phone", "email", "username", "email_verified", "is_new", "authData", "device", "pushToken", "deviceType"})
			if (u.has(k))
				v.put(k, u.get(k));
		v.put("access_token", token);
		v.put("paymentAccount", accountView(u));
		v.put("groups", views("groups", u.optJSONArray("groups")));
		v.put("cars", views("cars", u.optJSONArray("cars")));
		return copy(v);
	}

	private JSONObject driveSessionView(String id) throws Exception {
		JSONObject d = copy(get("driveSessions", id));
		d.put("driver", publicUser(d.optString("driver")));
		d.put("car", copy(get("cars", d.optString("car"))));
		d.put("group", groupView(d.optString("group")));
		return d;
	}

	private JSONObject offerView(JSONObject offer) throws Exception {
		JSONObject o = copy(offer);
		o.put("driver", driveSessionView(offer.optString("driver")));
		return o;
	}

	JSONObject rideView(JSONObject ride) throws Exception {
		JSONObject r = copy(ride);
		r.put("group", groupView(ride.optString("group")));
		JSONArray offers = new JSONArray();
		JSONArray all = ride.optJSONArray("offers");
		for (int i = 0; i < all.length(); i++)
			if (!contains(ride.optJSONArray("offerDeclines"), all.optJSONObject(i).optString("driver")))
				offers.put(offerView(all.optJSONObject(i)));
		r.put("offers", offers);
		JSONObject accepted = offer(ride, ride.optString("accepted", null));
		r.put("acceptedDriver", accepted == null ? JSONObject.NULL : offerView(accepted));
		return r;
	}

	// ---- identity

	synchronized String auth(String token) {
		String uid = token == null ? null : m_tokens.get(token);
		if (uid == null)
			throw new ApiError(401, 401, "Missing or unknown access token");
		return uid;
	}

	synchronized JSONObject login(JSONObject body) throws Exception {
		JSONObject authData = body.optJSONObject("authData");
		String fbId = authData == null ? "" : authData.optString("id");
		if (fbId.isEmpty() || authData.optString("access_token").isEmpty())
			throw new ApiError(400, 2001, "Facebook authentication failed");
		JSONObject u = findByFacebookId(fbId);
		if (u == null) {
			u = add("users", "usr", new JSONObject().put("is_new", true).put("email_verified", false));
			initUser(u);
		}
		u.put("authData", authData);
		for (String k : new String[] {"device", "pushToken", "deviceType"})
			if (body.has(k))
				u.put(k, body.get(k));
		touch(u);
		String token = "tok-" + UUID.randomUUID();
		m_tokens.put(token, u.optString("_id"));
		return privateUser(u.optString("_id"), token);
	}

	synchronized JSONObject logout(String token) {
		auth(token);
		m_tokens.remove(token);
		return new JSONObject();
	}

	private JSONObject findByFacebookId(String fbId) {
		for (JSONObject u : m_data.get("users").values()) {
			JSONObject a = u.optJSONObject("authData");
			if (a != null && a.optString("id").equals(fbId))
				return u;
		}
		return null;
	}

	// ---- user, groups, cars, cards, feedback

	synchronized JSONObject updateUser(String uid, String token, JSONObject body) throws Exception {
		JSONObject u = get("users", uid);
		for (String k : new String[] {"firstName", "lastName", "phone", "email", "username", "pushToken", "deviceType"})
			if (body.has(k) && !body.isNull(k))
				u.put(k, body.get(k));
		JSONArray groups = body.optJSONArray("groups");
		if (groups != null) {
			JSONArray ids = new JSONArray();
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.optJSONObject(i);
				String gid = g != null ? g.optString("_id") : groups.optString(i);
				if (get("groups", gid) == null)
					throw bad("Unknown group " + gid);
				ids.put(gid);
			}
			u.put("groups", ids);
		}
		u.put("is_new", false);
		if (u.has("email"))
			u.put("email_verified", true);
		touch(u);
		return privateUser(uid, token);
	}

	synchronized JSONArray userGroups(String uid) throws Exception {
		return views("groups", get("users", uid).optJSONArray("groups"));
	}

	synchronized JSONArray findGroups(JSONObject body) throws Exception {
		String email = body.optString("email").trim().toLowerCase(Locale.US);
		if (email.indexOf('@') < 0)
			throw bad("A valid email is required");
		String domain = email.substring(email.indexOf('@') + 1);
		JSONArray out = new JSONArray();
		for (JSONObject g : m_data.get("groups").values())
			if (!g.has("parent") && groupMatches(g, domain))
				out.put(groupView(g.optString("_id")));
		return out;
	}

	private boolean groupMatches(JSONObject g, String domain) {
		JSONArray domains = g.optJSONArray("domains");
		for (int i = 0; domains != null && i < domains.length(); i++) {
			String d = domains.optString(i).toLowerCase(Locale.US);
			if (domain.equals(d) || domain.endsWith("." + d))
				return true;
		}
		JSONArray subs = g.optJSONArray("subdivisions");
		for (int i = 0; subs != null && i < subs.length(); i++)
			if (groupMatches(get("groups", subs.optString(i)), domain))
				return true;
		return false;
	}

	synchronized JSONArray cars(String uid) throws Exception {
		return views("cars", get("users", uid).optJSONArray("cars"));
	}

	synchronized JSONArray addCar(String uid, JSONObject body) throws Exception {
		JSONObject car = new JSONObject();
		for (String k : new String[] {"make", "model", "color", "year", "licensePlate"}) {
			if (body.optString(k).isEmpty())
				throw bad("Car " + k + " is required");
			car.put(k, body.optString(k));
		}
		car.put("photo", body.optString("photo"));
		car.put("owner", uid);
		add("cars", "car", car);
		JSONObject u = get("users", uid);
		u.put("cars", u.optJSONArray("cars").put(car.optString("_id")));
		return cars(uid);
	}

	synchronized JSONArray deleteCar(String uid, String carId) throws Exception {
		JSONObject u = get("users", uid);
		if (!contains(u.optJSONArray("cars"), carId))
			throw bad("Car not found");
		u.put("cars", without(u.optJSONArray("cars"), carId));
		m_data.get("cars").remove(carId);
		return cars(uid);
	}

	private static void applyCard(JSONObject card, JSONObject body) throws Exception {
		if (body.has("card_number")) {
			String number = body.optString("card_number").replaceAll("[ -]", "");
			if (!number.matches("[0-9]{12,19}"))
				throw bad("Invalid card number");
			card.put("last_four", number.substring(number.length() - 4));
			card.put("brand", number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "MasterCard"
					: number.matches("3[47].*") ? "American Express" : number.startsWith("6") ? "Discover" : "Unknown");
		}
		for (String k : new String[] {"expiration_month", "expiration_year"})
			if (body.has(k))
				card.put(k, body.optString(k));
		int month = Integer.parseInt("0" + card.optString("expiration_month").replaceAll("[^0-9]", ""));
		if (month < 1 || month > 12 || card.optString("expiration_year").isEmpty())
			throw bad("Invalid expiration date");
		card.put("is_valid", true);
	}

	synchronized JSONObject addCard(String uid, JSONObject body) throws Exception {
		if (!body.has("card_number"))
			throw bad("Card number is required");
		JSONObject card = new JSONObject();
		applyCard(card, body);
		add("cards", "card", card.put("owner", uid));
		JSONObject u = get("users", uid);
		u.put("cards", u.optJSONArray("cards").put(card.optString("_id")));
		return accountView(u);
	}

	synchronized JSONArray cards(String uid) throws Exception {
		return views("cards", get("users", uid).optJSONArray("cards"));
	}

	private JSONObject ownCard(String uid, String cardId) {
		if (!contains(get("users", uid).optJSONArray("cards"), cardId))
			throw bad("Card not found");
		return get("cards", cardId);
	}

	synchronized JSONObject updateCard(String uid, String cardId, JSONObject body) throws Exception {
		JSONObject card = ownCard(uid, cardId);
		applyCard(card, body);
		touch(card);
		return copy(card);
	}

	synchronized JSONObject deleteCard(String uid, String cardId) throws Exception {
		ownCard(uid, cardId);
		JSONObject u = get("users", uid);
		u.put("cards", without(u.optJSONArray("cards"), cardId));
		m_data.get("cards").remove(cardId);
		return accountView(u);
	}

	synchronized JSONObject feedback(String uid, JSONObject body) throws Exception {
		if (body.optString("message").isEmpty())
			throw bad("Feedback message is required");
		return copy(add("feedback", "feedback", new JSONObject().put("message", body.optString("message")).put("user", uid)));
	}

	// ---- rides

	private static JSONObject offer(JSONObject ride, String driveId) {
		JSONArray offers = ride.optJSONArray("offers");
		for (int i = 0; driveId != null && i < offers.length(); i++)
			if (offers.optJSONObject(i).optString("driver").equals(driveId))
				return offers.optJSONObject(i);
		return null;
	}

	private static boolean isOpen(JSONObject r) {
		boolean expired = !r.optBoolean("statusConfirmed") && parseDate(r.optString("expireTime")).isBefore(Instant.now());
		return !expired && !r.optBoolean("statusRiderCancelled") && !r.optBoolean("statusDriverCancelled")
				&& !r.optBoolean("statusRiderNoShow") && !r.optBoolean("statusDriverReported")
				&& !(r.optBoolean("statusComplete") && r.optBoolean("ratedByRider"));
	}

	/** The caller's newest open ride, or null. */
	JSONObject openRide(String uid) {
		JSONObject found = null;
		for (JSONObject r : m_data.get("rides").values())
			if (r.optString("rider").equals(uid) && isOpen(r))
				found = r;
		return found;
	}

	private JSONObject needOpenRide(String uid) {
		JSONObject r = openRide(uid);
		if (r == null)
			throw bad("No current ride");
		return r;
	}

	private JSONObject needAccepted(JSONObject ride) {
		JSONObject o = offer(ride, ride.optString("accepted", null));
		if (o == null)
			throw bad("The ride has no accepted driver");
		return o;
	}

	private boolean inGroup(String groupId, String rideGroup) {
		for (JSONObject g = get("groups", groupId); g != null; g = get("groups", g.optString("parent", null)))
			if (g.optString("_id").equals(rideGroup))
				return true;
		return false;
	}

	synchronized JSONObject createRide(String uid, JSONObject body) throws Exception {
		String groupId = body.optString("group");
		if (get("groups", groupId) == null)
			throw new ApiError(400, 2003, "No group selected");
		JSONArray start = point(body.opt("startLoc"));
		if (start == null || body.optString("from").isEmpty() || body.optString("to").isEmpty() || body.optInt("passengers", 0) < 1)
			throw bad("A ride needs startLoc, from, to and passengers");
		Instant startTime = parseDate(body.optString("startTime"));
		if (startTime == null)
			startTime = Instant.now();
		Instant expire = (startTime.isAfter(Instant.now()) ? startTime : Instant.now()).plusSeconds(3600);
		JSONObject ride = new JSONObject().put("rider", uid).put("group", groupId).put("startTime", iso(startTime))
				.put("expireTime", iso(expire)).put("startLoc", start).put("from", body.optString("from"))
				.put("to", body.optString("to")).put("passengers", body.optInt("passengers"));
		JSONArray offers = new JSONArray();
		for (JSONObject d : m_data.get("driveSessions").values())
			if (d.optBoolean("active") && !d.optString("driver").equals(uid) && inGroup(d.optString("group"), groupId))
				offers.put(new JSONObject().put("driver", d.optString("_id")).put("price", d.optInt("price"))
						.put("pickupTime", iso(startTime)).put("riderUnread", 0).put("driverUnread", 0).put("messages", new JSONArray()));
		ride.put("offers", offers).put("offerDeclines", new JSONArray());
		for (String k : new String[] {"statusConfirmed", "statusInProgress", "statusComplete", "statusRiderCancelled", "statusDriverCancelled",
				"statusRiderReported", "statusDriverReported", "statusRiderNoShow", "ratedByRider", "ratedByDriver"})
			ride.put(k, false);
		return rideView(add("rides", "ride", ride));
	}

	synchronized JSONObject currentRide(String uid, String loc) throws Exception {
		JSONObject r = openRide(uid);
		if (r == null)
			return new JSONObject();
		setLoc(r, loc);
		return rideView(r);
	}

	synchronized JSONObject resume(String uid) throws Exception {
		JSONObject r = openRide(uid);
		return r == null ? new JSONObject() : new JSONObject().put("rideSession", rideView(r));
	}

	synchronized JSONObject refreshRide(String uid, String rideId, String loc) throws Exception {
		JSONObject r = get("rides", rideId);
		if (r == null || !r.optString("rider").equals(uid))
			throw new ApiError(404, 404, "Ride not found");
		setLoc(r, loc);
		return rideView(r);
	}

	private static void setLoc(JSONObject ride, String loc) throws Exception {
		JSONArray p = loc == null ? null : point(loc);
		if (p != null)
			ride.put("currentLoc", p);
	}

	synchronized JSONObject cancelRide(String uid) throws Exception {
		JSONObject r = needOpenRide(uid);
		r.put("statusRiderCancelled", true);
		inc(get("users", uid).optJSONObject("history"), "ridesCancelled", 1);
		touch(r);
		return rideView(r);
	}

	synchronized JSONObject answerOffer(String uid, String driveId, boolean accept, String loc) throws Exception {
		JSONObject r = needOpenRide(uid);
		if (offer(r, driveId) == null || contains(r.optJSONArray("offerDeclines"), driveId))
			throw bad("No offer from drive session " + driveId);
		if (r.optBoolean("statusConfirmed"))
			throw bad("The ride is already confirmed");
		if (accept)
			r.put("accepted", driveId).put("statusConfirmed", true).put("acceptedTime", now());
		else
			r.put("offerDeclines", r.optJSONArray("offerDeclines").put(driveId));
		setLoc(r, loc);
		touch(r);
		return rideView(r);
	}

	synchronized JSONObject pay(String uid, JSONObject body) throws Exception {
		JSONObject r = needOpenRide(uid);
		JSONObject o = needAccepted(r);
		if (r.optBoolean("statusComplete"))
			return rideView(r);
		JSONObject card = ownCard(uid, body.optString("card_id"));
		int tip = Math.max(0, body.optInt("tip", 0));
		long subtotal = (long) o.optInt("price") * r.optInt("passengers") + tip;
		long amount = subtotal;
		JSONObject s = get("groups", r.optString("group")).optJSONObject("settings");
		if (s != null) {
			amount += Math.round(amount * s.optDouble("sobrioFeeScalar", 0)) + s.optInt("sobrioFeeFlat", 0);
			amount += Math.round(amount * s.optDouble("balancedFeeScalar", 0)) + s.optInt("balancedFeeFlat", 0);
		}
		r.put("transaction", new JSONObject().put("_id", newId("txn")).put("createdAt", now()).put("card", card.optString("_id"))
				.put("last_four", card.optString("last_four")).put("tip", tip).put("subtotal", subtotal).put("fees", amount - subtotal).put("amount", amount));
		r.put("statusComplete", true).put("statusInProgress", false);
		String driverId = get("driveSessions", o.optString("driver")).optString("driver");
		inc(get("users", uid).optJSONObject("history"), "ridesReceived", 1);
		JSONObject dh = get("users", driverId).optJSONObject("history");
		inc(dh, "ridesGiven", 1);
		inc(dh, "peopleDriven", r.optInt("passengers"));
		inc(dh, "estimatedRevenue", (int) (subtotal));
		touch(r);
		return rideView(r);
	}

	synchronized JSONObject rateDriver(String uid, JSONObject body) throws Exception {
		JSONObject r = needOpenRide(uid);
		JSONObject o = needAccepted(r);
		int value = body.optInt("rating", 0);
		if (value != 1 && value != -1)
			throw bad("rating must be 1 or -1");
		if (r.optBoolean("ratedByRider"))
			throw bad("The driver is already rated");
		JSONObject rider = get("users", uid);
		String last = rider.optString("lastName");
		String driverId = get("driveSessions", o.optString("driver")).optString("driver");
		JSONObject rating = add("ratings", "rating", new JSONObject().put("rating", value)
				.put("name", rider.optString("firstName") + (last.isEmpty() ? "" : " " + last.charAt(0) + "."))
				.put("message", body.optString("message")).put("rider", uid).put("driver", driverId).put("ride", r.optString("_id")));
		JSONObject dh = get("users", driverId).optJSONObject("history");
		dh.put("driverRatings", dh.optJSONArray("driverRatings").put(rating.optString("_id")));
		inc(dh, value > 0 ? "driverPositive" : "driverNegative", 1);
		r.put("ratedByRider", true);
		touch(r);
		return copy(rating);
	}

	synchronized JSONObject reportDriver(String uid, JSONObject body) throws Exception {
		JSONObject r = needOpenRide(uid);
		JSONObject o = needAccepted(r);
		r.put("statusDriverReported", true);
		touch(r);
		return copy(add("reports", "report", new JSONObject().put("message", body.optString("message")).put("ride", r.optString("_id"))
				.put("reporter", uid).put("driver", get("driveSessions", o.optString("driver")).optString("driver"))));
	}

	private JSONObject chatAnswer(JSONObject o) throws Exception {
		return new JSONObject().put("messages", o.optJSONArray("messages")).put("riderUnread", o.optInt("riderUnread"))
				.put("driverUnread", o.optInt("driverUnread"));
	}

	private JSONObject riderOffer(String uid, String driveId) {
		JSONObject o = offer(needOpenRide(uid), driveId);
		if (o == null)
			throw bad("No offer from drive session " + driveId);
		return o;
	}

	private JSONObject addMessage(JSONObject o, String role, String userId, String text) throws Exception {
		JSONObject u = get("users", userId);
		String last = u.optString("lastName");
		JSONObject m = stamp(new JSONObject(), newId("msg")).put("name", u.optString("firstName") + (last.isEmpty() ? "" : " " + last.charAt(0) + "."))
				.put("role", role).put("message", text).put("user", userId);
		o.put("messages", o.optJSONArray("messages").put(m));
		inc(o, role.equals("rider") ? "driverUnread" : "riderUnread", 1);
		return o;
	}

	synchronized JSONObject messages(String uid, String driveId) throws Exception {
		return chatAnswer(riderOffer(uid, driveId));
	}

	synchronized JSONObject sendMessage(String uid, String driveId, JSONObject body) throws Exception {
		if (body.optString("message").isEmpty())
			throw bad("Message text is required");
		JSONObject o = addMessage(riderOffer(uid, driveId), "rider", uid, body.optString("message"));
		o.put("riderUnread", 0);
		return chatAnswer(o);
	}

	// ---- driver side (control calls)

	synchronized JSONObject driver(String driveId, String action, String message) throws Exception {
		JSONObject d = need("driveSessions", driveId, "Drive session");
		JSONObject ride = null;
		for (JSONObject r : m_data.get("rides").values())
			if (isOpen(r) && offer(r, driveId) != null && !contains(r.optJSONArray("offerDeclines"), driveId))
				ride = r;
		if (ride == null)
			throw new ApiError(404, 404, "No open ride with an offer from " + driveId);
		boolean accepted = driveId.equals(ride.optString("accepted", null));
		if (action.equals("message")) {
			if (message == null || message.isEmpty())
				throw bad("Message text is required");
			addMessage(offer(ride, driveId), "driver", d.optString("driver"), message);
		} else if (!accepted) {
			throw bad("The rider has not accepted " + driveId);
		} else if (action.equals("arrive")) {
			ride.put("statusInProgress", true);
			d.put("currentLoc", ride.optJSONArray("startLoc"));
		} else if (action.equals("cancel")) {
			ride.put("statusDriverCancelled", true);
			inc(get("users", d.optString("driver")).optJSONObject("history"), "drivesCancelled", 1);
		} else if (action.equals("noshow")) {
			ride.put("statusRiderNoShow", true);
		} else {
			throw new ApiError(404, 404, "Unknown driver action " + action);
		}
		touch(ride);
		return rideView(ride);
	}

	// ---- test access

	synchronized JSONObject state() throws Exception {
		JSONObject s = new JSONObject();
		for (String kind : KINDS) {
			JSONObject all = new JSONObject();
			for (Map.Entry<String, JSONObject> e : m_data.get(kind).entrySet())
				all.put(e.getKey(), e.getValue());
			s.put(kind, all);
		}
		JSONObject tokens = new JSONObject();
		for (Map.Entry<String, String> e : m_tokens.entrySet())
			tokens.put(e.getKey(), e.getValue());
		return copy(s.put("tokens", tokens));
	}

	synchronized JSONObject userByFacebookId(String fbId) throws Exception {
		return copy(findByFacebookId(fbId));
	}

	synchronized JSONObject latestRide(String uid) throws Exception {
		JSONObject found = null;
		for (JSONObject r : m_data.get("rides").values())
			if (r.optString("rider").equals(uid))
				found = r;
		return copy(found);
	}
}
