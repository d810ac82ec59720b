/*
 * Turns app-level operations into HTTP exchanges with a remote service and hands back the parsed
 * JSON reply. Most operations come in two overloads. The shorter one builds a fresh client through
 * getDefaultHttpClient and delegates to the overload that takes an HttpClient. That overload asks
 * SRARequestBuilder for the request, sends it through ExecuteRequest, and parses the body into a
 * JSONObject or JSONArray. ExecuteRequest turns non-200 replies into exceptions unless the caller
 * opts out, and getPage reads the body as text for both the parsers and the error extraction. No
 * mutable state is shared; each default overload creates its own client, so calls are independent.
 */
package com.branenix.android.client;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavadocReference")
class SRAInteropHelper {

    /**
     * Milliseconds, applied by getDefaultHttpClient to both the connect timeout and the socket
     * read timeout, so a call can wait about 7 seconds to connect and again up to 7 seconds
     * between reads.
     */
    static final int TIMEOUT = 7000;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SRAInteropHelper() {
    }

    //region Authentication

    static JSONObject SobrioLogin(AuthData authData, DeviceInfo deviceInfo, String pushToken, String apiKey) throws SobrioClientException, SobrioDatabaseException {
        // Like every default overload below, this builds a new client with the TIMEOUT limits on
        // each call. Pass a client to the other overload to reuse one or to substitute it in
        // tests.
        return SobrioLogin(authData, deviceInfo, pushToken, apiKey, getDefaultHttpClient());
    }

    static JSONObject SobrioLogin(AuthData authData, DeviceInfo deviceInfo, String pushToken, String apiKey, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // The login request is a PUT. Any status other than 200 is raised by ExecuteRequest before
        // the body is parsed, so a returned object always comes from a 200 reply.
        HttpPut request = SRARequestBuilder.BuildLoginRequest(authData, deviceInfo, pushToken, apiKey);

        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject Resume(String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return Resume(apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject Resume(String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Resumes an existing session with the stored access token instead of credentials, using a
        // GET request.
        HttpGet request = SRARequestBuilder.BuildResumeRequest(apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static boolean SobrioLogout(String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return SobrioLogout(apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static boolean SobrioLogout(String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpPut request = SRARequestBuilder.BuildLogoutFunctionRequest(apiKey, sraAccessToken);
        // Passing false stops ExecuteRequest from throwing on non-200 statuses, so a rejected
        // logout becomes a false result instead of an exception. Connection failures still surface
        // as SobrioConnectionException.
        HttpResponse response = ExecuteRequest(request, httpClient, false);
        // The body is never read here; only the status decides the result. For example, 200 gives
        // true, while 401 or 500 gives false.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return true;
        } else {
            return false;
        }
    }

    //endregion

    //region User
    static JSONObject CommitUser(User user, String apiKey) throws SobrioClientException, SobrioDatabaseException {
        return CommitUser(user, apiKey, getDefaultHttpClient());
    }

    static JSONObject CommitUser(User user, String apiKey, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Unlike the calls that follow, this request is built without an access token, only the
        // user and API key.
        HttpPut request = SRARequestBuilder.BuildSendUserRequest(user, apiKey);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject RefreshPublicUser(User inputUser, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return RefreshPublicUser(inputUser, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject RefreshPublicUser(User inputUser, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Same flow as RefreshPrivateUser; only the builder differs, so the server decides which
        // fields of the user come back.
        HttpGet request = SRARequestBuilder.BuildGetUserPublicRequest(inputUser, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject RefreshPrivateUser(User inputUser, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return RefreshPrivateUser(inputUser, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject RefreshPrivateUser(User inputUser, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpGet request = SRARequestBuilder.BuildGetUserPrivateRequest(inputUser, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }
    //endregion

    static JSONArray GetUserGroups(User user, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetUserGroups(user, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray GetUserGroups(User user, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpGet request = SRARequestBuilder.BuildGetUserGroupsRequest(user, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        // The reply must be a JSON array. An object body, such as a bare error object, fails
        // parsing and surfaces as SobrioClientException.
        JSONArray data = GetJSONArrayFromResponse(response);
        return data;
    }

    //region Cars
    static JSONArray GetUserCars(User user, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetUserCars(user, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray GetUserCars(User inputUser, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpGet request = SRARequestBuilder.BuildGetUserCarsRequest(inputUser, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        // Expects a JSON array of cars. An empty list arrives as an empty array, not as null.
        JSONArray array = GetJSONArrayFromResponse(response);
        return array;
    }

    static JSONArray CreateUserCar(User user, Car car, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return CreateUserCar(user, car, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray CreateUserCar(User user, Car newCar, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpPost request = SRARequestBuilder.BuildCreateCarRequest(user, newCar, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        // The POST reply is parsed as an array, so the server is expected to answer with the
        // resulting list of cars rather than the single new car.
        JSONArray array = GetJSONArrayFromResponse(response);
        return array;
    }

    static JSONArray DeleteUserCar(Car car, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return DeleteUserCar(car, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray DeleteUserCar(Car car, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpDelete request = SRARequestBuilder.BuildDeleteUserCarRequest(car, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        // The delete reply is also parsed as an array of cars.
        JSONArray array = GetJSONArrayFromResponse(response);
        return array;
    }

    //endregion

    //region Ride

    static JSONObject PostRide(Ride ride, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return PostRide(ride, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject PostRide(Ride ride, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Creates a ride on the server with a POST. The returned object is the server's view of
        // the posted ride.
        HttpPost request = SRARequestBuilder.BuildPostRideRequest(ride, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject GetCurrentRide(LatLng currentLoc, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetCurrentRide(currentLoc, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject GetCurrentRide(LatLng currentLoc, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Typed as HttpRequestBase, so the builder is free to choose the HTTP method for this
        // request.
        HttpRequestBase request = SRARequestBuilder.BuildGetCurrentRideRequest(currentLoc, apiKey, sraAccessToken);
        // Non-200 status codes are not thrown here; the body is parsed whatever the status
        HttpResponse response = ExecuteRequest(request, httpClient, false);

        // Because the status is not checked, an error reply whose body is not a JSON object fails
        // here as SobrioClientException rather than as one of the database or unauthorized
        // exceptions.
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject RefreshRide(Ride ride, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return RefreshRide(ride, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject RefreshRide(Ride ride, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Re-reads one known ride by its data in the request, whereas GetCurrentRide locates the
        // caller's ride from a position.
        HttpGet request = SRARequestBuilder.BuildRefreshRideRequest(ride, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject CancelCurrentRide(String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return CancelCurrentRide(apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject CancelCurrentRide(String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Cancelling needs only the session credentials; the server determines which ride is
        // current.
        HttpPut request = SRARequestBuilder.BuildCancelCurrentRideRequest(apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    //endregion

    //region Driver

    static JSONObject AcceptRideOffer(DriveSession rideOffer, LatLng currentLoc, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return AcceptRideOffer(rideOffer, currentLoc, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject AcceptRideOffer(DriveSession rideOffer, LatLng currentLoc, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Sends the driver's current position together with the offer. Any non-200 reply aborts
        // with an exception before the body is read.
        HttpPut request = SRARequestBuilder.BuildAcceptRideOfferRequest(rideOffer, currentLoc, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject DeclineRideOffer(DriveSession rideOffer, LatLng currentLoc, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return DeclineRideOffer(rideOffer, currentLoc, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject DeclineRideOffer(DriveSession rideOffer, LatLng currentLoc, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Mirrors AcceptRideOffer with a different builder; the position is sent here as well.
        HttpPut request = SRARequestBuilder.BuildDeclineRideOfferRequest(rideOffer, currentLoc, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    //endregion

    static JSONObject PayForCurrentRide(Ride.RidePaymentInfoHolder ridePaymentInfoHolder, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return PayForCurrentRide(ridePaymentInfoHolder, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject PayForCurrentRide(Ride.RidePaymentInfoHolder ridePaymentInfoHolder, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // The payment details travel inside the holder object; this layer does not inspect them.
        HttpPut request = SRARequestBuilder.BuildPayForRideRequest(ridePaymentInfoHolder, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject SendMessageToDriver(DriveSession rideOffer, String message, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return SendMessageToDriver(rideOffer, message, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject SendMessageToDriver(DriveSession rideOffer, String message, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // POSTs the text message for the given session, and the reply is parsed as a single
        // object.
        HttpPost request = SRARequestBuilder.BuildSendMessageToDriverRequest(rideOffer, message, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject GetMessagesAsRider(DriveSession rideOffer, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetMessagesAsRider(rideOffer, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject GetMessagesAsRider(DriveSession rideSession, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Fetches the rider's message exchange for the session as one JSON object, not an array.
        HttpGet request = SRARequestBuilder.BuildGetMessagesAsRiderRequest(rideSession, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    //region POST-Ride Interaction
    static JSONObject RateCurrentDriver(Rating.RatingValue rating, String comment, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return RateCurrentDriver(rating, comment, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject RateCurrentDriver(Rating.RatingValue rating, String comment, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Rating and comment are sent together in one POST that targets the caller's current
        // driver.
        HttpPost request = SRARequestBuilder.BuildRateCurrentDriverRequest(rating, comment, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject ReportCurrentDriver(String reportText, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return ReportCurrentDriver(reportText, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject ReportCurrentDriver(String reportText, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Like RateCurrentDriver, the report is tied to the current driver by the server and not
        // by an id passed here.
        HttpPost request = SRARequestBuilder.BuildReportCurrentDriverRequest(reportText, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;

    }
    //endregion

    //region Corporate
    static JSONArray GetGroupsForEmail(String emailText, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetGroupsForEmail(emailText, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray GetGroupsForEmail(String emailText, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // This lookup is sent as a PUT, not a GET, and its reply must be a JSON array of groups.
        HttpPut request = SRARequestBuilder.BuildGetGroupsByEmailRequest(emailText, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONArray data = GetJSONArrayFromResponse(response);
        return data;
    }
    //endregion

    //region Credit Card
    static JSONObject AddCreditCard(User user, CreditCard cardInfo, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return AddCreditCard(user, cardInfo, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject AddCreditCard(User user, CreditCard cardInfo, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // The builder takes the card before the user, the reverse of this method's parameter
        // order.
        HttpPost request = SRARequestBuilder.BuildAddCreditCardRequest(cardInfo, user, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONArray GetCreditCards(User user, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return GetCreditCards(user, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONArray GetCreditCards(User inputUser, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        HttpGet request = SRARequestBuilder.BuildGetCreditCardsRequest(inputUser, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        // Like the other list endpoints, a non-array body ends in SobrioClientException.
        JSONArray data = GetJSONArrayFromResponse(response);
        return data;
    }

    static JSONObject UpdateCreditCard(CreditCard cardInfo, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return UpdateCreditCard(cardInfo, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject UpdateCreditCard(CreditCard cardInfo, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Only the card, key and token are sent; the owning user is not passed for updates or
        // deletes.
        HttpPut request = SRARequestBuilder.BuildUpdateCreditCardRequest(cardInfo, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    static JSONObject DeleteCreditCard(CreditCard cardInfo, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return DeleteCreditCard(cardInfo, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject DeleteCreditCard(CreditCard cardInfo, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // The delete reply is parsed as a JSON object, unlike DeleteUserCar, which expects an
        // array.
        HttpDelete request = SRARequestBuilder.BuildDeleteCreditCardRequest(cardInfo, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }
    //endregion

    static JSONObject SendFeedback(String message, String apiKey, String sraAccessToken) throws SobrioClientException, SobrioDatabaseException {
        return SendFeedback(message, apiKey, sraAccessToken, getDefaultHttpClient());
    }

    static JSONObject SendFeedback(String message, String apiKey, String sraAccessToken, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Feedback text is POSTed and the reply is parsed as a single object.
        HttpPost request = SRARequestBuilder.BuildSendFeedbackRequest(message, apiKey, sraAccessToken);
        HttpResponse response = ExecuteRequest(request, httpClient);
        JSONObject data = GetJSONObjectFromResponse(response);
        return data;
    }

    //region Internal Helper Methods
    private static HttpResponse ExecuteRequest(HttpRequestBase request, HttpClient httpClient) throws SobrioClientException, SobrioDatabaseException {
        // Default path for almost every call: any status other than 200 becomes an exception.
        return ExecuteRequest(request, httpClient, true);
    }

    /**
     * Sends the request and, when success is required, maps the status to an exception. 400 gives
     * SobrioDatabaseException with error data from the body, or null. 401 gives
     * SobrioUnauthorizedException, whose error is kept only when complete. Any other non-200 gives
     * SobrioDatabaseHttpException. With the flag false, every status is returned as is; for
     * example, a 404 comes back as a response instead of being thrown.
     */
    @Deprecated
    private static HttpResponse ExecuteRequest(HttpRequestBase request, HttpClient httpClient, boolean requestSuccessRequired) throws SobrioClientException, SobrioDatabaseException {
        try {
            HttpResponse response = httpClient.execute(request);
            if (requestSuccessRequired && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Only the last branch uses this message, and nothing assigns to it, so it stays
                // empty.
                String dbMessage = "";
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {

                    ErrorData error = null;
                    // Reading the error data consumes and closes the response body, so the body
                    // can't be read again from the thrown exception.
                    JSONObject errorData = getErrorData(response);
                    if (errorData != null) {
                        error = new ErrorData(errorData);
                    }
                    // A 400 reply whose body can't be read or parsed still throws, carrying a null
                    // error.
                    throw new SobrioDatabaseException(error);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    ErrorData error = null;
                    JSONObject errorData = getErrorData(response);
                    if (errorData != null) {
                        ErrorData newData = new ErrorData(errorData);
                        // Unlike the 400 branch, partial error data is dropped here, so the
                        // exception carries null unless every expected field was present.
                        if (newData.HasCompleteData()) {
                            error = newData;
                        }
                    }
                    throw new SobrioUnauthorizedException(error);
                } else {
                    // The body is left unread in this branch; the exception receives the request
                    // and the raw response instead.
                    throw new SobrioDatabaseHttpException(dbMessage, request, response);
                }
            }
            return response;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it must be caught first to
            // compile. Both map to the same exception, so transport failures never reach callers
            // as raw IOExceptions.
            throw new SobrioConnectionException(e);
        } catch (IOException e) {
            throw new SobrioConnectionException(e);
        }
    }

    /**
     * Parses the whole body as one object. A body that is empty or not a JSON object raises
     * JSONException, which is wrapped as SobrioClientException; read failures from getPage pass
     * through unchanged.
     */
    private static JSONObject GetJSONObjectFromResponse(HttpResponse response) throws SobrioClientException {
        try {
            return new JSONObject(getPage(response));
        } catch (JSONException e) {
            throw new SobrioClientException(e);
        }
    }

    /**
     * Array counterpart of GetJSONObjectFromResponse, with the same wrapping of parse and read
     * failures.
     */
    private static JSONArray GetJSONArrayFromResponse(HttpResponse response) throws SobrioClientException {
        try {
            return new JSONArray(getPage(response));
        } catch (JSONException e) {
            throw new SobrioClientException(e);
        }
    }

    /**
     * Reads the entity line by line and rejoins the lines with newlines. Line endings are
     * therefore normalised and a trailing newline is added; for example, a body of two lines split
     * by a CR LF pair comes back as "line1\nline2\n". Bytes are decoded with the platform default
     * charset.
     */
    private static String getPage(HttpResponse response) throws SobrioClientException {
        BufferedReader reader = null;
        try {
            // A response without an entity throws NullPointerException here, and the broad catch
            // below turns it into SobrioClientException.
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sbuf = new StringBuilder("");
            String NL = "\n";
            String line;
            while ((line = reader.readLine()) != null) {
                sbuf.append(line).append(NL);
            }
            final String result = sbuf.toString();
            // Closed here and again in the finally block; closing a BufferedReader a second time
            // has no effect.
            reader.close();
            return result;
        } catch (Exception e) {
            throw new SobrioClientException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // An exception thrown from the finally block replaces any exception already
                    // propagating from the try or catch.
                    throw new SobrioClientException(e);
                }
            }
        }
    }

    /**
     * Each call returns an independent DefaultHttpClient, so connections are never pooled across
     * operations.
     */
    private static final HttpClient getDefaultHttpClient() {

        final HttpClient client = new DefaultHttpClient();

        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);

        return client;
    }

    /**
     * Best-effort extraction of an error payload: the body is parsed as a JSON object, and read or
     * parse failures are swallowed.
     */
    private static final JSONObject getErrorData(HttpResponse response) {
        try {
            JSONObject errorData = new JSONObject(getPage(response));
            if (errorData != null) {
                return errorData;
            }
        } catch (SobrioClientException | JSONException ignored) {
        }

        // Reached when the body can't be read or isn't a JSON object. Callers then build their
        // exception with a null error.
        return null;
    }

    //endregion
}
