/*
 * Builds the Apache HttpClient request objects for each REST call the client makes, without
 * sending them. Each Build method composes a path with formatUrl under the shared versioned
 * authority and usually appends the access token as the first query parameter, plus an optional
 * location. It then creates the GET, PUT, POST or DELETE and passes it through the header helpers.
 * For calls with a body, it also goes through addJSON or addDataAndHeaders. Shared static state
 * matters: s_urlAuthority picks the host for every URL built afterwards, and s_deviceInfo feeds a
 * User-Agent that is built once and cached in s_userAgent.
 */
package com.branenix.android.client;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PRIVATE builder for requests (URL handling) for the Native Interface
 */
final class SRARequestBuilder {

	/** Header Key, as necessitated by the API */
	static final String HEADER_APIKEY = "BRANENIX-API-KEY";
	/** Header Key, as necessitated by the API */
	static final String HEADER_CONTENTTYPE = "Content-type";
	/** The value for the Content-type header */
	static final String HEADER_APPJSONCONT = "application/json";
	/**
	 * Header Key, as necessitated by the API. Not standard, so we handle it
	 * specially.
	 */
	static final String HEADER_USERAGENT = "User-Agent";

	/**
	 * Query separators: the first parameter is joined with "?" and each later one with "&", so the
	 * order in which the append helpers run decides which separator a parameter gets.
	 */
	static final String URL_CHAR_SEPARATOR = "/";
	static final String URL_CHAR_FIRSTQUERY = "?";
	static final String URL_CHAR_OTHERQUERY = "&";
	/**
	 * Version segment format; with SRA_VERSION 1 it yields "v1".
	 */
	static final String URL_SEED_VERSION = "v%d";
	static final String URL_SEED_AUTHORITY = "https://api.rideapp.example";	// PRODUCTION
	static final String URL_SEED_AUTHORITY_DEV = "http://apidev.rideapp.example"; // DEVELOPMENT
	/**
	 * Query piece format of separator, name and value, e.g. ("?", "access_token", "abc") gives
	 * "?access_token=abc"; the value is inserted as given, so a null becomes the text "null".
	 */
	static final String URL_SEED_QUERY = "%s%s=%s";
	/**
	 * Read on every formatUrl call; it starts at the production constant, and assigning the
	 * development constant redirects every URL built after that.
	 */
	static String s_urlAuthority = URL_SEED_AUTHORITY;
	/**
	 * Read by addHeaderStandard to build the User-Agent; while it stays null the header is sent
	 * with an empty value.
	 */
	static DeviceInfo s_deviceInfo = null;
	/**
	 * Once non-empty it is never rebuilt, so later changes to s_deviceInfo do not reach the
	 * header.
	 */
	private static String s_userAgent = "";
	/**
	 * Path segments joined by formatUrl; singular and plural forms are different endpoints, e.g.
	 * user/cars is listed or created while user/car/{id} is deleted.
	 */
	static final String URL_PATH_USER = "user";
	static final String URL_PATH_LOGIN = "login";
	static final String URL_PATH_LOGOUT = "logout";
	static final String URL_PATH_RESUME = "resume";
	static final String URL_PATH_PHOTO = "photo";
	static final String URL_PATH_CARS = "cars";
	static final String URL_PATH_CAR = "car";
	static final String URL_PATH_PROFILE = "profile";
	static final String URL_PATH_UPDATE = "update";
	static final String URL_PATH_GROUPS = "groups";
	static final String URL_PATH_FIND = "find";
	static final String URL_PATH_CARD = "card";
	static final String URL_PATH_CARDS = "cards";
	static final String URL_PATH_ADD = "add";
	static final String URL_PATH_DELETE = "delete";
	static final String URL_PATH_FEEDBACK = "feedback";
	static final String URL_PATH_RIDE = "ride";
	static final String URL_PATH_OFFER = "offer";
	static final String URL_PATH_ACCEPT = "accept";
	static final String URL_PATH_DECLINE = "decline";
	static final String URL_PATH_CURRENT = "current";
	static final String URL_PATH_MESSAGES = "messages";
	static final String URL_PATH_SEND = "send";
	static final String URL_PATH_PAY = "pay";
	static final String URL_PATH_RATEDRIVER = "rateDriver";
	static final String URL_PATH_REPORT = "report";
	static final String URL_PATH_CREATE = "create";
	static final String URL_PATH_CANCEL = "cancel";
	
	/**
	 * Only static builders exist here, so instances are prevented.
	 */
	private SRARequestBuilder() {

	}

	/**
	 * Login appends no access_token query; the body holds authData, device and pushToken plus a
	 * fixed deviceType of "android". With org.json a null pushToken removes the key, so it is
	 * absent rather than null. The deviceInfo argument goes only into the body; the User-Agent
	 * still comes from the static s_deviceInfo.
	 */
	static HttpPut BuildLoginRequest(AuthData authData, DeviceInfo deviceInfo, String pushToken, String apiKey) throws SobrioClientException {
		String url = formatUrl(URL_PATH_LOGIN);
		HttpPut request = new HttpPut(url);
		try {
			JSONObject data = new JSONObject();
			data.put("authData", authData.GetInternalData());
			data.put("device", deviceInfo.GetInternalData());
			data.put("pushToken", pushToken);
			data.put("deviceType", "android");
			// The helpers return the same object they receive, so the cast back to HttpPut always
			// succeeds.
			request = (HttpPut) addHeaderApiKey(request, apiKey);
			request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPut) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		}
		catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}
	
	/**
	 * GET .../v1/resume?access_token=T with headers only and no body.
	 */
	static HttpGet BuildResumeRequest(String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RESUME);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	/**
	 * PUT with no body; the only request-specific data is the token in the query.
	 */
	static HttpPut BuildLogoutFunctionRequest(String apiKey,
			String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_LOGOUT);
		url = appendAccessToken(url, sraAccessToken);
		HttpPut request = new HttpPut(url);

		request = (HttpPut) addHeaderApiKey(request, apiKey);
		request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);

		return request;
	}

	/**
	 * The URL is /v1/user/update with no access_token query; the body is the user's marshalled
	 * data via addDataAndHeaders.
	 */
	static HttpPut BuildSendUserRequest(User user, String apiKey)
			throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_UPDATE);
		HttpPut request = new HttpPut(url);
		request = (HttpPut) addDataAndHeaders(request, apiKey, user);
		return request;
	}

	/**
	 * Own profile is /user/profile; the public variant below puts the user's object id between
	 * user and profile instead.
	 */
	static HttpGet BuildGetUserPrivateRequest(User user, String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_PROFILE);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}
	
	static HttpGet BuildGetUserPublicRequest (User user, String apiKey, String sraAccessToken) throws SobrioClientException {
		// The object id is inserted unescaped as a path segment; a null id would give the segment
		// "null".
		String url = formatUrl(URL_PATH_USER, user.GetObjectId(), URL_PATH_PROFILE);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}
	
	static HttpGet BuildGetUserGroupsRequest(User user, String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_GROUPS);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	static HttpGet BuildGetUserCarsRequest(User user, String apiKey, String sraAccessToken)
			throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARS);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);

		return request;
	}

	/**
	 * POST to the same /user/cars path that the list request reads with GET, so the method selects
	 * creation; the body is the car's marshalled data.
	 */
	static HttpPost BuildCreateCarRequest(User user, Car car, String apiKey, String sraAccessToken) throws SobrioClientException {
		
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARS);
		url = appendAccessToken(url, sraAccessToken);
		
		HttpPost request = new HttpPost(url);
		
		request = (HttpPost) addDataAndHeaders(request, apiKey, car);

		return request;
	}

	static HttpDelete BuildDeleteUserCarRequest(Car car, String apiKey, String sraAccessToken)
			throws SobrioClientException {
		// Singular "car" plus the object id, e.g. .../v1/user/car/42?access_token=T.
		String url = formatUrl(URL_PATH_USER, URL_PATH_CAR, car.GetObjectId());
		url = appendAccessToken(url, sraAccessToken);
		HttpDelete request = new HttpDelete(url);
		request = (HttpDelete) addHeaderApiKey(request, apiKey);
		request = (HttpDelete) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	static HttpPost BuildPostRideRequest(Ride ride, String apiKey, String sraAccessToken)
			throws SobrioClientException {
		// POST /ride/create with the ride's marshalled data as body.
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CREATE);
		url = appendAccessToken(url, sraAccessToken);
		HttpPost request = new HttpPost(url);
		request = (HttpPost) addDataAndHeaders(request, apiKey, ride);
		return request;
	}

	static HttpGet BuildGetCurrentRideRequest(LatLng loc, String apiKey, String sraAccessToken)
			throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT);
		// The token must be appended before the point, because it opens the query with "?" and the
		// point always uses "&". The result is
		// ".../ride/current?access_token=T&currentLoc=<json>". With a null loc, only the token is
		// sent.
		url = appendPointIfExists(appendAccessToken(url, sraAccessToken), loc);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	/**
	 * The path is /ride/{id}; the ride's own current location, when set, follows the token as
	 * &currentLoc=..., keeping the same token-then-point order as the current-ride request.
	 */
	static HttpGet BuildRefreshRideRequest(Ride ride, String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, ride.GetObjectId());
		url = appendAccessToken(url, sraAccessToken);
		url = appendPointIfExists(url, ride.GetCurrentLoc());
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}
	
	/**
	 * PUT /ride/cancel with no body, whereas pay, rate and report sit under /ride/current.
	 */
	static HttpPut BuildCancelCurrentRideRequest(String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CANCEL);
		url = appendAccessToken(url, sraAccessToken);
		HttpPut request = new HttpPut(url);
		request = (HttpPut) addHeaderApiKey(request, apiKey);
		request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	static HttpPut BuildAcceptRideOfferRequest(DriveSession drive, LatLng currentLoc, String apiKey,
			String sraAccessToken) throws SobrioClientException {

		// E.g. id 7 with a location gives
		// .../ride/offer/7/accept?access_token=T&currentLoc=<json>; with a null location the point
		// part is left off.
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_OFFER, drive.GetObjectId(), 
				URL_PATH_ACCEPT);
		url = appendPointIfExists(appendAccessToken(url, sraAccessToken), currentLoc);
		HttpPut request = new HttpPut(url);
		
		request = (HttpPut) addHeaderApiKey(request, apiKey);
		request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}
	
	static HttpPut BuildDeclineRideOfferRequest(DriveSession drive, LatLng currentLoc, String apiKey,
			String sraAccessToken) throws SobrioClientException {

		// Same shape as the accept request, with decline as the last segment.
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_OFFER, drive.GetObjectId(), 
				URL_PATH_DECLINE);
		url = appendPointIfExists(appendAccessToken(url, sraAccessToken), currentLoc);
		HttpPut request = new HttpPut(url);
		
		request = (HttpPut) addHeaderApiKey(request, apiKey);
		request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	/**
	 * PUT /ride/current/pay; the body is the marshalled payment info.
	 */
	static HttpPut BuildPayForRideRequest(Ride.RidePaymentInfoHolder info, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT, URL_PATH_PAY);
		url = appendAccessToken(url, sraAccessToken);
		HttpPut request = new HttpPut(url);
		request = (HttpPut) addDataAndHeaders(request, apiKey, info);
		return request;
	}

	static HttpPost BuildSendMessageToDriverRequest(DriveSession driveOffer, String message, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		// The drive session's id sits between current and messages:
		// .../ride/current/{id}/messages/send. The body is {"message": ...}, and a null message
		// leaves the key out.
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT, driveOffer.GetObjectId(), URL_PATH_MESSAGES, URL_PATH_SEND);
		url = appendAccessToken(url, sraAccessToken);
		JSONObject data = new JSONObject();
		HttpPost request = new HttpPost(url);
		
		try {
			data.put("message", message);
			request = (HttpPost) addHeaderApiKey(request, apiKey);
			request = (HttpPost) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPost) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}

	static HttpGet BuildGetMessagesAsRiderRequest(DriveSession driveOffer, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		// Same path as sending without the trailing send segment, read with GET.
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT, driveOffer.GetObjectId(), URL_PATH_MESSAGES);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	static HttpPost BuildRateCurrentDriverRequest(Rating.RatingValue rating, String comment, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT, URL_PATH_RATEDRIVER);
		url = appendAccessToken(url, sraAccessToken);
		HttpPost request = new HttpPost(url);
		try {
			JSONObject data = new JSONObject();
			data.put("rating", rating.val());

			// A null comment becomes "" so the message key is always present, since org.json would
			// drop a null value.
			if (comment == null)
				comment = "";
			data.put("message", comment);

			request = (HttpPost) addHeaderApiKey(request, apiKey);
			request = (HttpPost) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPost) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}

	static HttpPost BuildReportCurrentDriverRequest(String message, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_RIDE, URL_PATH_CURRENT, URL_PATH_REPORT);
		url = appendAccessToken(url, sraAccessToken);
		HttpPost request = new HttpPost(url);

		try {
			JSONObject data = new JSONObject();
			// Unlike the rating request, a null message is not replaced, so the key is left out.
			data.put("message", message);

			request = (HttpPost) addHeaderApiKey(request, apiKey);
			request = (HttpPost) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPost) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}

	/**
	 * Uses PUT with a JSON body {"email": ...} to /groups/find rather than a query parameter.
	 */
	static HttpPut BuildGetGroupsByEmailRequest(String email, String apiKey,
			String sraAccessToken) throws SobrioClientException {

		String url = formatUrl(URL_PATH_GROUPS, URL_PATH_FIND);
		url = appendAccessToken(url, sraAccessToken);
		HttpPut request = new HttpPut(url);

		try {
			JSONObject data = new JSONObject();
			data.put("email", email);

			request = (HttpPut) addHeaderApiKey(request, apiKey);
			request = (HttpPut) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPut) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}

	static HttpPost BuildAddCreditCardRequest(CreditCard card, User user,
			String apiKey, String sraAccessToken) throws SobrioClientException {
		
		// POST /user/card/add with the card's marshalled data as body.
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARD, URL_PATH_ADD);
		url = appendAccessToken(url, sraAccessToken);
		HttpPost request = new HttpPost(url);

		request = (HttpPost) addDataAndHeaders(request, apiKey, card);
		return request;
	}

	static HttpGet BuildGetCreditCardsRequest(User user, String apiKey,
			String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARDS);
		url = appendAccessToken(url, sraAccessToken);
		HttpGet request = new HttpGet(url);
		request = (HttpGet) addHeaderApiKey(request, apiKey);
		request = (HttpGet) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	static HttpPut BuildUpdateCreditCardRequest(CreditCard card,
			String apiKey, String sraAccessToken) throws SobrioClientException {
		// The card id sits between card and update, e.g. .../user/card/9/update.
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARD, card.GetObjectId(), URL_PATH_UPDATE);
		url = appendAccessToken(url, sraAccessToken);
		HttpPut request = new HttpPut(url);
		request = (HttpPut) addDataAndHeaders(request, apiKey, card);

		return request;
	}

	static HttpDelete BuildDeleteCreditCardRequest(CreditCard card,
			String apiKey, String sraAccessToken) throws SobrioClientException {
		// DELETE still carries the trailing delete segment: .../user/card/{id}/delete.
		String url = formatUrl(URL_PATH_USER, URL_PATH_CARD, card.GetObjectId(), URL_PATH_DELETE);
		url = appendAccessToken(url, sraAccessToken);
		HttpDelete request = new HttpDelete(url);
		request = (HttpDelete) addHeaderApiKey(request, apiKey);
		request = (HttpDelete) addHeaderStandard(request, HEADER_APPJSONCONT);
		return request;
	}

	/**
	 * POST /user/feedback; the text goes under "message", as in the driver report.
	 */
	static HttpPost BuildSendFeedbackRequest(String feedback,
			String apiKey, String sraAccessToken) throws SobrioClientException {
		String url = formatUrl(URL_PATH_USER, URL_PATH_FEEDBACK);
		url = appendAccessToken(url, sraAccessToken);
		HttpPost request = new HttpPost(url);
		
		try {
			JSONObject data = new JSONObject();
			data.put("message", feedback);

			request = (HttpPost) addHeaderApiKey(request, apiKey);
			request = (HttpPost) addHeaderStandard(request, HEADER_APPJSONCONT);
			request = (HttpPost) addJSON(request, data);
		} catch (JSONException e) {
			throw new SobrioClientException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SobrioClientException(e);
		}

		return request;
	}

	/**
	 * Shared by each builder whose body is a marshallable object: headers first, then the body
	 * from GetInternalData. Any IOException from encoding the body, including
	 * UnsupportedEncodingException, is rethrown as SobrioMarshallingException naming the object.
	 */
	private static HttpEntityEnclosingRequestBase addDataAndHeaders(HttpEntityEnclosingRequestBase request, String apiKey, 
			SobrioMarshallableObject object) throws SobrioMarshallingException {
		request = (HttpEntityEnclosingRequestBase)addHeaderApiKey(request, apiKey);
		request = (HttpEntityEnclosingRequestBase)addHeaderStandard(request, HEADER_APPJSONCONT);
		
		try {
			request = addJSON(request, object.GetInternalData());
		} catch (IOException e) {
			throw new SobrioMarshallingException(object, e);
		}
		
		return request;
	}
	
	private static HttpEntityEnclosingRequestBase addJSON(HttpEntityEnclosingRequestBase request, JSONObject data) throws UnsupportedEncodingException {
		// The body is the compact JSON text of data; the request's Content-type header is set
		// separately by addHeaderStandard.
		StringEntity se = new StringEntity(data.toString());
		se.setContentEncoding(new BasicHeader("Content-Type",
				HEADER_APPJSONCONT));
		
		request.setEntity(se);
		
		return request;
	}
	
	/**
	 * setHeader replaces any earlier Content-type, while addHeader appends, so calling this twice
	 * on one request would send two User-Agent headers.
	 */
	private static HttpRequestBase addHeaderStandard(HttpRequestBase request, String contentType) throws SobrioMarshallingException {
		request.setHeader(HEADER_CONTENTTYPE, contentType);
		
		// The user agent is built lazily, once device info is available.
		if (s_userAgent.isEmpty() && s_deviceInfo != null) {
			// E.g. version 2.1, type phone and OS 4.4 give "<name>/2.1 (phone: 4.4)".
			s_userAgent = "Sobrio/" + s_deviceInfo.GetSobrioVersion() + " (" + 
					s_deviceInfo.GetType() + ": " + s_deviceInfo.GetOsVersion() + ")";
		}
		
		request.addHeader(HEADER_USERAGENT, s_userAgent);
		
		return request;
	}
	
	/**
	 * setHeader replaces rather than adds, so the key appears once even if set again.
	 */
	private static HttpRequestBase addHeaderApiKey(HttpRequestBase request, String apiKey) {
		request.setHeader(HEADER_APIKEY, apiKey);
		
		return request;
	}

	private static final int SRA_VERSION = 1;
	/**
	 * Joins the current s_urlAuthority, the version and each path with "/", e.g.
	 * ("ride","current","pay") gives <authority>/v1/ride/current/pay. With no paths only
	 * <authority>/v1 remains, and segments are not escaped.
	 */
	private static String formatUrl(String... paths) {
		StringBuilder sb = new StringBuilder(s_urlAuthority);

		sb.append(URL_CHAR_SEPARATOR);
		sb.append(String.format(URL_SEED_VERSION, SRA_VERSION));
		for (int i = 0; i < paths.length; i++) {
			sb.append(URL_CHAR_SEPARATOR);
			sb.append(paths[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Always opens the query with "?", so it must be the first query appended; each builder that
	 * also adds a point calls it first.
	 */
	private static String appendAccessToken(String url, String sraAccessToken) {
		return appendQuery(url, "access_token", sraAccessToken, true);
	}
	
	/**
	 * Returns a new string and leaves url unchanged, so callers must reassign the result.
	 */
	private static String appendQuery(String url, String param, String value, boolean isFirst) {
		return url.concat(String.format(URL_SEED_QUERY, 
				(isFirst) ? URL_CHAR_FIRSTQUERY : URL_CHAR_OTHERQUERY, 
						(param), (value)));
	}
	
	/**
	 * A null location leaves the URL as is; otherwise the point is serialised by pointToJSON and
	 * joined with "&", which assumes a query already exists.
	 */
	private static String appendPointIfExists(String url, LatLng loc) {
		if (loc != null) {
			url = appendQuery(url, "currentLoc", SobrioMarshallableObject.pointToJSON(loc), false);
		}
		return url;
	}
}
