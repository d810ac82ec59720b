/*
 * Holds the app's view of a user as a JSON record plus objects parsed from it, and runs the
 * network calls that change that user. GetCurrentUser creates one shared instance, and several
 * checks behave differently for that instance, such as validation, refresh, commit and tag
 * updates. SetInternalData copies history counters out of the JSON and rebuilds the cached groups,
 * ratings and payment account. Each network operation runs as an AsyncTask: doInBackground calls
 * SobrioDatabaseManager, replaces the matching cache and returns any failure as a SobrioException,
 * and onPostExecute passes the result to the caller's listener on the UI thread. Separate locks
 * guard the singleton, the JSON fields, each cached list, the payment account and the network
 * calls.
 */
package com.branenix.android.client;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User extends SobrioDomainObject {

    /**
     * Fields
     */
    static final String USER_ACCESSTOKEN = "access_token";
    static final String USER_FIRSTNAME = "firstName";
    static final String USER_LASTNAME = "lastName";
    static final String USER_PHONE = "phone";
    static final String USER_EMAIL = "email";
    static final String USER_PASSWORD = "password";
    static final String USER_USERNAME = "username";
    static final String USER_DRIVEAPPROVED = "driver_authorized";
    static final String USER_AUTHDATA = "authData";
    static final String USER_PAYMENTACCOUNT = "paymentAccount";
    static final String USER_CARS = "cars";
    static final String USER_GROUPS = "groups";
    static final String USER_HISTORY = "history";
    static final String USER_DEVICETYPE = "deviceType";
    /**
     * Keys inside the nested history object, read together with USER_HISTORY as sub-fields rather
     * than as top-level fields.
     */
    static final String USER_HISTORY_RIDESGIVEN = "ridesGiven";
    static final String USER_HISTORY_RIDESRECEIVED = "ridesReceived";
    static final String USER_HISTORY_RIDESCANCELLED = "ridesCancelled";
    static final String USER_HISTORY_DRIVESCANCELLED = "drivesCancelled";
    static final String USER_HISTORY_ESTIMATEDREVENUE = "estimatedRevenue";
    static final String USER_HISTORY_PEOPLEDRIVEN = "peopleDriven";
    static final String USER_HISTORY_DRIVERRATINGS = "driverRatings";
    static final String USER_HISTORY_RIDERRATINGS = "riderRatings";
    static final String USER_HISTORY_DRIVERPOSITIVE = "driverPositive";
    static final String USER_HISTORY_DRIVERNEGATIVE = "driverNegative";
    static final String USER_HISTORY_RIDERPOSITIVE = "riderPositive";
    static final String USER_HISTORY_RIDERNEGATIVE = "riderNegative";
    static final String USER_EMAILVERIFIED = "email_verified";
    static final String USER_ISNEW = "is_new";
    static final String USER_DEVICE = "device";
    static final String USER_TYPE = "type";
    static final String USER_PUSHTOKEN = "pushToken";

    /**
     * Guards creation of and comparisons against s_currentUser, so IsCurrentUser and
     * GetCurrentUser see one consistent instance.
     */
    static final Object currUserLock = new Object();
    private static User s_currentUser;
    /**
     * Held around the database calls in CommitInternal and RefreshInternal, so a commit and a
     * refresh of the same user never run at the same time.
     */
    private final Object netLock = new Object();
    /**
     * Guards m_cachedPaymentAccount; GetCreditCardsTask takes it directly so that checking for an
     * account and creating one happen as a single step.
     */
    private final Object paymentLock = new Object();
    /**
     * These lists are final and the getters return them directly, so callers hold the live list
     * that later refreshes clear and refill in place.
     */
    private final List<Car> m_cachedCars = new ArrayList<Car>();
    private final List<Group> m_cachedGroups = new ArrayList<Group>();
    private final List<DriverRating> m_cachedDriverRatings = new ArrayList<DriverRating>();
    private final List<RiderRating> m_cachedRiderRatings = new ArrayList<RiderRating>();
    /**
     * Built lazily from the authData field by GetAuthData and replaced together with that field by
     * SetAuthData.
     */
    private AuthData m_cachedAuthData;
    private GraphUser m_fbUser;
    private Session m_fbSession;
    private Bitmap m_cachedProfileImage = null;
    private PaymentAccount m_cachedPaymentAccount;
    private DeviceInfo m_cachedDeviceInfo;
    /**
     * The profile-picture download in flight, if any; new fetch requests join it instead of
     * starting a second download while it is unfinished.
     */
    private DownloadImageUrlTask m_dlTask;
    /**
     * History counters stay 0 until SetInternalData first copies them from the history object, and
     * are overwritten on each later call.
     */
    private int m_ridesGiven = 0;
    private int m_ridesReceived = 0;
    private int m_ridesCancelled = 0;
    private int m_drivesCancelled = 0;
    private int m_estimatedRevenue = 0;
    private int m_peopleDriven = 0;
    private int m_driverPositive = 0;
    private int m_driverNegative = 0;
    private int m_riderPositive = 0;
    private int m_riderNegative = 0;

    /**
     * Each call starts its own task; calls are not merged, so two quick calls send two commits.
     */
    public synchronized void CommitAsync(ICommitChangeListener listener) {
        new CommitTask(this, listener).execute();
    }

    public synchronized void RefreshAsync(IRefreshObjectListener listener) {
        new RefreshTask(this, listener).execute();
    }

    /**
     * Only construct user objects using GetCurrentUser()
     */
    User() {
        super();
    }

    /**
     * Returns the current user of the app.
     */
    public static User GetCurrentUser() {
        // Lazily created under currUserLock, so threads racing on the first call all receive the
        // same instance.
        synchronized (currUserLock) {
            if (s_currentUser == null) {
                s_currentUser = new User();
            }
            return s_currentUser;
        }
    }

    public void Resume(IResumeListener listener) {
        // The user travels as the execute argument rather than a constructor argument, so
        // ResumeTask reads it from params in doInBackground.
        new ResumeTask(listener).execute(this);
    }

    @Override
    public synchronized boolean HasCompleteData() {
        // The current user is checked with the private rules and every other user with the public
        // ones; at present both reduce to validateDomainData.
        if (s_currentUser == this)
            return validatePrivateUserData(GetInternalData());
        else
            return validatePublicUserData(GetInternalData());
    }

    public boolean IsCurrentUser() {
        synchronized (currUserLock) {
            return s_currentUser == this;
        }
    }

    /**
     * Checks whether this user is authenticated.
     *
     * @return A boolean indicating whether this user is authenticated.
     */
    public synchronized boolean IsAuthenticated() {
        // The conjuncts short-circuit in order: the data null check precedes field reads, the
        // authData check ensures GetAuthData returns an object, and the session null check
        // precedes isOpened. An empty access token, the fallback from getAccessToken, counts as
        // unauthenticated.
        return
                (GetInternalData() != null)
                        && hasNonNullField(USER_AUTHDATA)
                        && GetAuthData().IsValidAuthentication()
                        && !getAccessToken().isEmpty()
                        && (m_fbSession != null)
                        && (m_fbSession.isOpened());
    }

    /**
     * Checks whether this user is new.
     *
     * @return A boolean indicating whether this user is new.
     */
    public synchronized boolean IsNew() {
        // A user counts as new when any of the four profile fields is missing or is_new is true;
        // an absent is_new defaults to true. Example: all four fields set and is_new false gives
        // false, while the same fields with no is_new gives true. CommitInternal sets is_new to
        // false.
        return !hasNonNullField(USER_FIRSTNAME)
                || !hasNonNullField(USER_LASTNAME)
                || !hasNonNullField(USER_PHONE)
                || !hasNonNullField(USER_EMAIL)
                || optBoolField(USER_ISNEW, true);
    }

    public synchronized DeviceInfo GetDeviceInfo() {

        // Parsed once and cached; if the device field is absent the cache stays null and the next
        // call tries again.
        if (m_cachedDeviceInfo == null) {

            JSONObject deviceJSON = getJSONObjectField(USER_DEVICE);
            if (deviceJSON != null)
                m_cachedDeviceInfo = new DeviceInfo(deviceJSON);
        }

        return m_cachedDeviceInfo;
    }

    /**
     * Gets the email for this user.
     *
     * @return A string containing this user's email. If the user's email is not set, an empty
     * string will be returned.
     */
    public String GetEmail() {
        // Get the email, which is null if not set
        String email = optStringField(User.USER_EMAIL);
        // A stored value of the literal text "null" is reported as unset, returning an empty
        // string instead.
        if (email.contentEquals("null"))
            email = "";

        return email;
    }

    public synchronized void SetEmail(String email) {
        putFieldName(USER_EMAIL, email);
    }

    /**
     * Gets the id used by Facebook to identify this user.
     *
     * @return A string containing the facebook id for this user.
     */
    public String GetFacebookId() {
        // Returns the id held by the auth data, or an empty string when no auth data is stored.
        AuthData authData = GetAuthData();
        // AuthData may not be available if the user hasn't logged in with Facebook
        if (authData != null)
            return authData.GetAuthId();
        else
            return "";
    }

    public Bitmap GetCachedProfilePicture() {
        return m_cachedProfileImage;
    }

    public void CacheProfilePicture(Bitmap bmp) {
        m_cachedProfileImage = bmp;
    }

    public void FetchProfilePicture(String url) {
        // The cast makes the null argument select the listener overload over the ImageView one,
        // which would otherwise be ambiguous.
        this.FetchProfilePicture(url, (IFetchImageListener) null);
    }

    public void FetchProfilePicture(String url, final IFetchImageListener listener) {
        // A new download starts only when none exists or the last one has finished; otherwise the
        // caller's listener is attached to the running task and receives the same bitmap.
        if ((m_dlTask == null) || (m_dlTask.getStatus() == AsyncTask.Status.FINISHED)) {

            // The wrapper stores the bitmap in the cache before forwarding it, so the cache is
            // already set when the caller's listener runs; a null caller listener only fills the
            // cache.
            m_dlTask = new DownloadImageUrlTask(new IFetchImageListener() {

                @Override
                public void ImageFetched(Bitmap bmp) {
                    User.this.m_cachedProfileImage = bmp;
                    if (listener != null)
                        listener.ImageFetched(bmp);
                }

            });

            m_dlTask.execute(url);
        } else
            m_dlTask.addListener(listener);
    }

    public void FetchProfilePicture(String url, ImageView view) {
        // Same reuse rule as the listener overload, except that a running task gets the extra view
        // to fill rather than a listener.
        if ((m_dlTask == null) || (m_dlTask.getStatus() == AsyncTask.Status.FINISHED)) {

            m_dlTask = new DownloadImageUrlTask(view);
            // The listener added here only fills the cache; the view passed to the task receives
            // the image.
            m_dlTask.addListener(new IFetchImageListener() {

                @Override
                public void ImageFetched(Bitmap bmp) {
                    User.this.m_cachedProfileImage = bmp;
                }

            });

            m_dlTask.execute(url);
        } else
            m_dlTask.addImageView(view);
    }

    /**
     * Checks whether this user can drive and give others rides.
     *
     * @return A boolean indicating whether this user can drive.
     */
    public boolean IsDriveApproved() {
        // Missing approval counts as not approved.
        return optBoolField(User.USER_DRIVEAPPROVED, false);
    }

    /**
     * Reads under paymentLock so the reference seen matches what the credit-card tasks last
     * stored.
     */
    public PaymentAccount GetCachedPaymentAccount() {
        synchronized (paymentLock) {
            return m_cachedPaymentAccount;
        }
    }

    public List<CreditCard> GetCachedCardsList() {
        // Reads the account without paymentLock and gives null, not an empty list, when no account
        // has been cached yet.
        return m_cachedPaymentAccount != null
                ? m_cachedPaymentAccount.GetCards() : null;
    }

    /**
     * Like the other card and car calls, this returns at once; the outcome arrives through the
     * listener, with a null exception on success.
     */
    public void AddCreditCard(CreditCard card, IAddCreditCardListener listener) {
        new AddCreditCardTask(listener, this).execute(card);
    }

    public void GetCreditCards(IGetCreditCardsListener listener) {
        new GetCreditCardsTask(this, listener).execute();
    }

    public void DeleteCreditCard(CreditCard card, IDeleteCreditCardListener listener) {
        new DeleteCreditCardTask(this, listener).execute(card);
    }

    /**
     * Gets the username for this user.
     *
     * @return A string containing the username for this user.
     */
    public String GetUsername() {
        // Username and password fall back to an empty string when absent, unlike GetDeviceType and
        // GetPhone, which use the no-default lookup.
        return optStringField(User.USER_USERNAME, "");
    }

    public synchronized void SetUsername(String username) {
        putFieldName(USER_USERNAME, username);
    }

    /**
     * Gets the password for this user.
     *
     * @return A string containing the password for this user.
     */
    public String GetPassword() {
        return optStringField(User.USER_PASSWORD, "");
    }

    /**
     * Gets the device (phone) type for this user.
     *
     * @return A string containing the user's device type.
     */
    public String GetDeviceType() {
        return optStringField(User.USER_DEVICETYPE);
    }

    public synchronized void SetDeviceType(String deviceType) {
        putFieldName(USER_DEVICETYPE, deviceType);
    }

    /**
     * Gets the phone number for this user.
     *
     * @return A string containing the phone number for this user.
     */
    public String GetPhone() {
        return optStringField(User.USER_PHONE);
    }

    public synchronized void SetPhone(String phone) {
        putFieldName(USER_PHONE, phone);
    }

    /**
     * Gets the first name for this user.
     *
     * @return A string containing the first name for this user.
     */
    public String GetFirstName() {
        // Get the firstName, which may be null/empty if it wans't set by the user
        return optStringField(User.USER_FIRSTNAME);
    }

    public synchronized void SetFirstName(String firstName) {
        putFieldName(USER_FIRSTNAME, firstName);
    }

    /**
     * Gets the last name for this user.
     *
     * @return A string containing the last name for this user.
     */
    public String GetLastName() {
        // Get the lastName, which may be null/empty if it wans't set by the user
        return optStringField(User.USER_LASTNAME);
    }

    public synchronized void SetLastName(String lastName) {
        putFieldName(USER_LASTNAME, lastName);
    }

    public String GetPrivateName() {
        // Keeps only the first letter of the last name. Example: "Ann" and "Lee" give "Ann L."; an
        // empty last name gives "Ann .".
        String last = GetLastName();
        if (last.length() > 0)
            last = last.substring(0, 1);

        return GetFirstName() + " " + last + ".";
    }

    public int GetRidesGiven() {
        return m_ridesGiven;
    }

    public int GetRidesReceived() {
        return m_ridesReceived;
    }

    public int GetRidesCancelled() {
        return m_ridesCancelled;
    }

    public int GetDrivesCancelled() {
        return m_drivesCancelled;
    }

    public int GetEstimatedRevenue() {
        return m_estimatedRevenue;
    }

    public int GetPeopleDriven() {
        return m_peopleDriven;
    }

    public int GetDriverPositive() {
        return m_driverPositive;
    }

    public int GetDriverNegative() {
        return m_driverNegative;
    }

    public int GetRiderPositive() {
        return m_riderPositive;
    }

    public int GetRiderNegative() {
        return m_riderNegative;
    }

    /**
     * The synchronized block covers only fetching the reference; callers iterate the live list
     * outside the lock.
     */
    public List<DriverRating> GetDriverRatings() {
        synchronized (m_cachedDriverRatings) {
            return m_cachedDriverRatings;
        }
    }

    public List<RiderRating> GetRiderRatings() {
        synchronized (m_cachedRiderRatings) {
            return m_cachedRiderRatings;
        }
    }

    public UserType GetType() {
        // A missing type falls back to the integer value of UserType.Unknown before being mapped
        // back to an enum.
        return UserType.fromInt(optIntField(USER_TYPE, UserType.Unknown.val()));
    }

    public List<Group> GetCachedGroups() {
        synchronized (m_cachedGroups) {
            return m_cachedGroups;
        }
    }

    /**
     * Sets both the groups field and the cache to this single group, dropping any groups held
     * before, and then resets push tags. Only in-memory state changes here.
     */
    public synchronized void JoinGroup(Group group) {

        // Add group to internal data
        JSONArray groupsArray = new JSONArray();
        groupsArray.put(group.GetObjectId());
        try {
            this.GetInternalData().put(USER_GROUPS, groupsArray);
        } catch (JSONException e) {
            // On a JSON error the field keeps its old value but the cache and tags below are still
            // replaced.
            Log.e("Sobrio USer", "Error joining group.", e);
        }

        // Add group to cache
        m_cachedGroups.clear();
        m_cachedGroups.add(group);

        updateTags();
    }

    /**
     * Populates this user's list of groups from the server, replacing the cached groups.
     */
    public void PopulateUserGroups(IPopulateUserGroupsListener listener) {
        new PopulateUserGroupsTask(listener).execute(this);
    }

    public List<Car> GetCachedCarsList() {
        synchronized (m_cachedCars) {
            return m_cachedCars;
        }
    }

    public void RefreshCachedCarsList(IGetCarsListener listener) {
        new RefreshCarsTask(listener, this).execute();
    }

    public void AddNewCar(Car car, IAddNewCarListener listener) {
        new AddCarTask(listener, this).execute(car);
    }

    public void DeleteCar(Car car, IDeleteCarListener listener) {
        new DeleteCarTask(listener, this).execute(car);
    }

    /**
     * Refills the cache and collects ids under the list lock, then points the groups field at
     * those ids under the object monitor. The two locks are taken one after the other, not nested.
     * Example: groups A and B give the cache [A, B] and a groups field of their two ids.
     */
    protected List<Group> ReplaceCachedGroups(List<Group> groups) {
        List<String> groupIds;
        synchronized (m_cachedGroups) {
            m_cachedGroups.clear();
            groupIds = new ArrayList<String>();
            for (Group g : groups) {
                groupIds.add(g.GetObjectId());
                m_cachedGroups.add(g);
            }
        }

        synchronized (this) {
            // Point the groups field to the IDs of the groups in the new list
            putFieldName(User.USER_GROUPS, groupIds);
        }

        // Set channel subscriptions
        if (this.IsCurrentUser()) {
            updateTags();
        }

        // Returns the live cached list itself, not a copy of the argument.
        return m_cachedGroups;
    }

    /**
     * Same replacement as ReplaceCachedGroups, applied to cars and the cars field, with no tag
     * update.
     */
    protected List<Car> ReplaceCachedCars(List<Car> cars) {
        List<String> carIds;
        synchronized (m_cachedCars) {
            m_cachedCars.clear();
            carIds = new ArrayList<String>();
            for (Car c : cars) {
                carIds.add(c.GetObjectId());
                m_cachedCars.add(c);
            }
        }

        synchronized (this) {
            // Point the cars field to the IDs of the cars in the new list
            putFieldName(User.USER_CARS, carIds);
        }

        return m_cachedCars;
    }

    protected void SetCachedPaymentAccount(PaymentAccount account) {
        synchronized (paymentLock) {
            m_cachedPaymentAccount = account;
        }
    }

    protected synchronized AuthData GetAuthData() {

        // Parses the authData field only the first time it is seen non-null; without that field
        // this returns null.
        if ((m_cachedAuthData == null) && hasNonNullField(USER_AUTHDATA))
            m_cachedAuthData = new AuthData(getJSONObjectField(USER_AUTHDATA));

        return m_cachedAuthData;
    }

    protected synchronized void SetAuthData(AuthData authData) {
        // Writes both the JSON field and the cache so they stay in step; a null argument is not
        // accepted here, because GetInternalData is called on it.
        putFieldName(USER_AUTHDATA, authData.GetInternalData());
        m_cachedAuthData = authData;
    }

    protected GraphUser GetFacebookUser() {
        return m_fbUser;
    }

    protected void SetFacebookUser(GraphUser fbUser) {
        m_fbUser = fbUser;
    }

    protected Session GetFacebookSession() {
        return m_fbSession;
    }

    protected void SetFacebookSession(Session fbSession) {
        m_fbSession = fbSession;
    }

    /*
    * SobrioDomainObject Overrides
    */

    @Override
    protected JSONObject CommitInternal() throws SobrioClientException, SobrioDatabaseException {
        // Only the current, authenticated user may commit; any other case throws
        // SobrioPermissionsException before anything is sent.
        if (!this.IsCurrentUser()) {
            throw new SobrioPermissionsException("You can only commit your user object "
                    + "(i.e. the currently logged in user)", this);
        } else if (!this.IsAuthenticated()) {
            throw new SobrioPermissionsException("User not authenticated", this);
        } else {
            // Once the user is committed, they are no longer new
            putFieldName(USER_ISNEW, false);

            synchronized (netLock) {
                return SobrioDatabaseManager.GetInstance().CommitUser(this);
            }
        }
    }

    @Override
    protected JSONObject RefreshInternal() throws SobrioClientException, SobrioDatabaseException {
        // The current user is fetched with private data, every other user with public data.
        synchronized (netLock) {
            if (this.IsCurrentUser())
                return SobrioDatabaseManager.GetInstance().RefreshPrivateUser(this);
            else
                return SobrioDatabaseManager.GetInstance().RefreshPublicUser(this);
        }
    }

    @Override
    protected void SetInternalData(JSONObject internalData) throws SobrioClientException {
        // The superclass stores the new data first; every sub-field read below reads that new
        // data.
        super.SetInternalData(internalData);

        // Set cached fields from internal data
        m_ridesGiven = optIntSubField(USER_HISTORY, USER_HISTORY_RIDESGIVEN);
        m_ridesReceived = optIntSubField(USER_HISTORY, USER_HISTORY_RIDESRECEIVED);
        m_ridesCancelled = optIntSubField(USER_HISTORY, USER_HISTORY_RIDESCANCELLED);
        m_drivesCancelled = optIntSubField(USER_HISTORY, USER_HISTORY_DRIVESCANCELLED);
        m_estimatedRevenue = optIntSubField(USER_HISTORY, USER_HISTORY_ESTIMATEDREVENUE);
        m_peopleDriven = optIntSubField(USER_HISTORY, USER_HISTORY_PEOPLEDRIVEN);
        m_driverPositive = optIntSubField(USER_HISTORY, USER_HISTORY_DRIVERPOSITIVE);
        m_driverNegative = optIntSubField(USER_HISTORY, USER_HISTORY_DRIVERNEGATIVE);
        m_riderPositive = optIntSubField(USER_HISTORY, USER_HISTORY_RIDERPOSITIVE);
        m_riderNegative = optIntSubField(USER_HISTORY, USER_HISTORY_RIDERNEGATIVE);


        // Parse the objects and lists
        if (this.IsCurrentUser() && hasNonNullField(internalData, USER_PAYMENTACCOUNT))
            SetCachedPaymentAccount(getDomainObjectField(USER_PAYMENTACCOUNT, PaymentAccount.class));
        if (hasNonNullField(internalData, USER_GROUPS)) {

            synchronized (m_cachedGroups) {
                // Parses the group array and then hands it to ReplaceCachedGroups, which also
                // rewrites the groups field as ids and may reset push tags; the nested lock on the
                // same list is reentrant.
                List<Group> groups = parseJSONDomainObjectsArray(getJSONArrayField(USER_GROUPS), Group.class, true);

                // Refresh user's cached groups
                ReplaceCachedGroups(groups);
            }
        }
        // Ratings are cleared and refilled only when the history holds that array; if it is absent
        // the previous ratings stay cached.
        if (hasNonNullSubField(internalData, USER_HISTORY, USER_HISTORY_DRIVERRATINGS)) {

            synchronized (m_cachedDriverRatings) {
                m_cachedDriverRatings.clear();
                m_cachedDriverRatings.addAll(
                        parseJSONDomainObjectsArray(getJSONArraySubField(USER_HISTORY, USER_HISTORY_DRIVERRATINGS),
                                DriverRating.class, true));
            }
        }
        if (hasNonNullSubField(internalData, USER_HISTORY, USER_HISTORY_RIDERRATINGS)) {

            synchronized (m_cachedRiderRatings) {
                m_cachedRiderRatings.clear();
                m_cachedRiderRatings.addAll(
                        parseJSONDomainObjectsArray(getJSONArraySubField(USER_HISTORY, USER_HISTORY_RIDERRATINGS),
                                RiderRating.class, true));
            }
        }
    }

    String getAccessToken() {
        // Falls back to an empty string, which IsAuthenticated treats as no token.
        return optStringField(User.USER_ACCESSTOKEN, "");
    }

    synchronized void setAccessToken(String accessToken) {
        putFieldName(User.USER_ACCESSTOKEN, accessToken);
    }

    String getPushToken() {
        return optStringField(User.USER_PUSHTOKEN);
    }

    static boolean validatePublicUserData(JSONObject json) {
        return validateDomainData(json);
    }

    /**
     * Private validation currently applies the same rules as public validation.
     */
    static boolean validatePrivateUserData(JSONObject json) {
        return validatePublicUserData(json);
    }

    /**
     * Rebuilds the push tags as "sobrio" plus one tag per cached group id and sends them back
     * through setTags. Example: cached groups G1 and G2 give the tags sobrio, G1 and G2.
     */
    void updateTags() {
        // Reset Urban Airship tags to the user's groups
        Set<String> channels = PushManager.shared().getTags();
        channels.clear();
        channels.add("sobrio");
        for (Group g : m_cachedGroups)
            channels.add(g.GetObjectId());

        PushManager.shared().setTags(channels);
    }

    /*
    * Private AsyncTasks
    */

    private static final class AddCarTask extends AsyncTask<Car, Void, SobrioException> {
        private final IAddNewCarListener m_listener;
        private final User m_user;
        private Car m_car;

        public AddCarTask(IAddNewCarListener listener, User user) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(Car... params) {

            SobrioException exception = null;
            m_car = params[0];

            try {
                // The server returns the user's whole car list after the insert, and that list
                // replaces the cache instead of the new car being appended.
                JSONArray currCars = SobrioDatabaseManager.GetInstance().CreateUserCar(m_user, m_car);
                List<Car> cars = parseJSONDomainObjectsArray(currCars, Car.class, true);
                m_user.ReplaceCachedCars(cars);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            // onPostExecute runs on the UI thread, so listeners can touch views directly.
            if (m_listener != null)
                m_listener.AddNewCarComplete(m_car, m_user, result);
        }
    }

    private static final class AddCreditCardTask extends AsyncTask<CreditCard, Void, SobrioException> {
        private final IAddCreditCardListener m_listener;
        private final User m_user;
        private CreditCard m_card;
        private PaymentAccount m_account;

        public AddCreditCardTask(IAddCreditCardListener listener, User user) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(CreditCard... params) {

            SobrioException exception = null;
            m_card = params[0];

            try {
                JSONObject paymentJSON =
                        SobrioDatabaseManager.GetInstance().AddCreditCard(m_user, m_card);
                // The account object is taken from the response's id through
                // GetOrCreateDomainObject, so any existing object with that id is reused.
                m_account = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(
                        getObjectIdFromJSON(paymentJSON), PaymentAccount.class, paymentJSON);
                // Only a complete account is cached; an incomplete one throws a schema exception,
                // but m_account stays set and still reaches the listener.
                if (m_account.HasCompleteData())
                    m_user.SetCachedPaymentAccount(m_account);
                else
                    throw new SobrioSchemaException(paymentJSON, m_account);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            if (m_listener != null)
                m_listener.AddCreditCardComplete(m_user, m_account, result);
        }
    }

    private static final class DeleteCarTask extends AsyncTask<Car, Void, SobrioException> {
        private final IDeleteCarListener m_listener;
        private final User m_user;
        private Car m_car;
        private List<Car> m_cars;

        public DeleteCarTask(IDeleteCarListener listener, User user) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(Car... params) {

            SobrioException exception = null;
            m_car = params[0];

            try {
                // The delete call receives only the car, not the user, and returns the remaining
                // car list, which becomes the new cache.
                JSONArray currCars = SobrioDatabaseManager.GetInstance().DeleteUserCar(m_car);
                m_cars = parseJSONDomainObjectsArray(currCars, Car.class, true);
                m_user.ReplaceCachedCars(m_cars);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            if (m_listener != null)
                m_listener.DeleteCarComplete(m_user, result);
        }
    }

    private static final class DeleteCreditCardTask extends
            AsyncTask<CreditCard, Void, SobrioException> {
        private final IDeleteCreditCardListener m_listener;
        private final User m_user;
        private PaymentAccount m_account;

        public DeleteCreditCardTask(User user, IDeleteCreditCardListener listener) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(CreditCard... params) {

            SobrioException exception = null;
            CreditCard deleteCard = params[0];

            try {
                JSONObject paymentJSON =
                        SobrioDatabaseManager.GetInstance().DeleteCreditCard(deleteCard);
                // Handled like the add task: the returned account replaces the cache only if its
                // data is complete.
                m_account = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(
                        getObjectIdFromJSON(paymentJSON), PaymentAccount.class, paymentJSON);
                if (m_account.HasCompleteData())
                    m_user.SetCachedPaymentAccount(m_account);
                else
                    throw new SobrioSchemaException(paymentJSON, m_account);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            if (m_listener != null)
                m_listener.DeleteCreditCardComplete(m_user, m_account, result);
        }
    }

    private static final class GetCreditCardsTask extends AsyncTask<Void, Void, SobrioException> {
        private final IGetCreditCardsListener m_listener;
        private final User m_user;
        private List<CreditCard> m_cards;

        public GetCreditCardsTask(User user, IGetCreditCardsListener listener) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(Void... params) {

            SobrioException exception = null;

            try {
                JSONArray cardsJSON = SobrioDatabaseManager.GetInstance().GetCreditCards(m_user);
                m_cards = parseJSONDomainObjectsArray(cardsJSON, CreditCard.class, true);

                PaymentAccount account;
                // Check and create happen under one lock, so concurrent calls end up sharing one
                // account; the field is assigned directly while the lock is held.
                synchronized (m_user.paymentLock) {
                    account = m_user.GetCachedPaymentAccount();
                    if (account == null) {
                        account = new PaymentAccount();
                        m_user.m_cachedPaymentAccount = account;
                    }
                }

                // Update the credit cards a user has
                m_cards = account.ReplaceCreditCards(m_cards);

            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            // The listener receives the account and card list as read from the user at this point,
            // not the local m_cards.
            if (m_listener != null)
                m_listener.GetCreditCardsComplete(m_user, m_user.GetCachedPaymentAccount(),
                        m_user.GetCachedCardsList(), result);
        }
    }

    private static final class PopulateUserGroupsTask extends
            AsyncTask<User, Void, SobrioException> {
        private final IPopulateUserGroupsListener m_listener;
        private User m_user;

        public PopulateUserGroupsTask(IPopulateUserGroupsListener listener) {
            m_listener = listener;
        }

        @Override
        protected SobrioException doInBackground(User... params) {

            SobrioException exception = null;
            // m_user is set only once doInBackground runs, which is why onPostExecute checks it
            // for null.
            m_user = params[0];

            try {
                JSONArray groupsJSON = SobrioDatabaseManager.GetInstance().GetUserGroups(m_user);
                List<Group> groups = parseJSONDomainObjectsArray(groupsJSON, Group.class, true);
                m_user.ReplaceCachedGroups(groups);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            if (m_listener != null)
                m_listener.PopulateUserGroupsComplete(m_user, m_user != null ? m_user
                        .GetCachedGroups() : null, result);
        }
    }

    private static final class RefreshCarsTask extends AsyncTask<Void, Void, SobrioException> {
        private final IGetCarsListener m_listener;
        private final User m_user;

        public RefreshCarsTask(IGetCarsListener listener, User user) {
            m_listener = listener;
            m_user = user;
        }

        @Override
        protected SobrioException doInBackground(Void... params) {

            SobrioException exception = null;

            try {
                // Fetches the server's car list and replaces the cache in full, including emptying
                // it when the server returns no cars.
                JSONArray currCars = SobrioDatabaseManager.GetInstance().GetUserCars(m_user);
                List<Car> cars = parseJSONDomainObjectsArray(currCars, Car.class, true);
                m_user.ReplaceCachedCars(cars);
            } catch (SobrioException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException result) {
            // m_user is final here, so it is null only if the task was built with a null user.
            if (m_listener != null)
                m_listener.GetCarsComplete(m_user != null ? m_user.GetCachedCarsList() : null,
                        m_user, result);
        }
    }

    private static final class ResumeTask extends
            AsyncTask<User, Void, SobrioClientException> {
        private final IResumeListener m_listener;
        private User m_user = null;
        private Ride m_ride = null;
        private DriveSession m_drive = null;

        public ResumeTask(IResumeListener listener) {
            m_listener = listener;
        }

        @Override
        protected SobrioClientException doInBackground(User... params) {

            SobrioClientException exception = null;
            m_user = params[0];

            try {
                // The resume response may contain a rideSession and a driveSession object; each
                // absent one leaves its result null.
                JSONObject resumeJSON = SobrioDatabaseManager.GetInstance().Resume();
                JSONObject rideJSON = resumeJSON.optJSONObject("rideSession");
                if (rideJSON != null)
                    m_ride = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(
                            getObjectIdFromJSON(rideJSON), Ride.class, rideJSON);
                JSONObject driveJSON = resumeJSON.optJSONObject("driveSession");
                if (driveJSON != null)
                    m_drive = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(
                            getObjectIdFromJSON(driveJSON), DriveSession.class, driveJSON);

            } catch (SobrioClientException e) {
                exception = e;
            } catch (Exception e) {
                exception = new SobrioClientException(e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioClientException result) {
            if (m_listener != null) {
                // Stores the resumed ride as the cached current ride before notifying, which
                // clears it to null when no ride session was returned.
                Ride.SetCachedCurrentRide(m_ride);
                m_listener.ResumeComplete(m_ride, m_drive, result);
            }
        }
    }
}
