/*
 * Holds the single client session to the web server. Initialize builds the device info, picks the
 * server authority from the package version and stores the one instance that GetInstance hands
 * out, so it must run first. Each API method passes the stored api key and, for most, the current
 * user's access token to SRAInteropHelper and returns the raw JSON on the caller's thread. Login
 * and logout run as AsyncTasks whose results reach callbacks on the main thread. A weak-reference
 * cache keyed by object id, locked on the map, lets a repeated id resolve to one live domain
 * object.
 */
package com.branenix.android.client;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.model.LatLng;
import com.branenix.android.SobrioPushIntentReceiver;
import com.branenix.android.utils.SystemHelper;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SobrioDatabaseManager controls all interaction with the Sobrio Web Server.
 */
public final class SobrioDatabaseManager
{
	/**
	 * The instance. :)
	 */
	private static SobrioDatabaseManager s_instance;
	
	private static final String TAG = "Sobrio Database Manager";
	
	/**
	 * The api access token for the calling application.
	 */
	private final String m_apiKey;
	/**
	 * A cache of { objectId, weakRef(object) }.
	 * Note: the referenced object may already have been collected (ie. not in memory)
	 */
	private final HashMap<String, WeakReference<SobrioDomainObject>> m_objectCache;
	
	private final DeviceInfo m_deviceInfo;
	
	/**
	 * Set once from the version suffix; it chooses both the server authority and whether push
	 * registers as production.
	 */
	private final boolean m_isDev;
	
	private SobrioDatabaseManager(DeviceInfo deviceInfo, String apiKey)
	{
		m_apiKey = apiKey;
		m_deviceInfo = deviceInfo;
		m_objectCache = new HashMap<String, WeakReference<SobrioDomainObject>>();	
		// These are static fields of SRARequestBuilder, so they apply process-wide and a later
		// construction overwrites them.
		SRARequestBuilder.s_deviceInfo = m_deviceInfo;
		// A version such as "1.2-dev" selects the development authority over plain HTTP; any
		// other, such as "1.2", selects the HTTPS authority.
		if(m_deviceInfo.GetSobrioVersion().endsWith("-dev"))
		{
			m_isDev = true;
			SRARequestBuilder.s_urlAuthority = "http://apidev.rideshare.example";
		}
		else
		{
			m_isDev = false;
			SRARequestBuilder.s_urlAuthority = "https://api.rideshare.example";
		}
	}

	/**
	 * Initializes the DatabaseManager; this MUST be called before
	 * obtaining a reference to the DatabaseManager.
	 * @param apiKey The required application key for each db transaction.
	 * @param application The application, used to read the package version.
	 */
	public static final void Initialize(final String apiKey, final Application application)
	{	
		// Calling Initialize again drops the previous instance and clears its object cache, so
		// objects resolved earlier are no longer found by id.
		if(s_instance != null)
		{
			s_instance.Uninitialize();
		}
		Log.i(TAG, "Initializing Sobrio Client");
		String deviceName = Build.MANUFACTURER 
							+ " - " + Build.MODEL;
		// With kernel version "3.4.0" and SDK 19 this yields "3.4.0 (SDK: 19)".
		String osVersion =  System.getProperty("os.version")
							+ " (SDK: " + Build.VERSION.SDK_INT + ")";
		String sobrioVersion = SystemHelper.GetPackageVersion(application);
		// ANDROID_ID serves as the device uid carried in the device info.
		String uid = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);

		DeviceInfo deviceInfo = DeviceInfo.CreateDeviceInfo(uid, deviceName, osVersion, sobrioVersion);
		s_instance = new SobrioDatabaseManager(deviceInfo, apiKey);
	}	
	
	/**
	 * Must be called on an initialized instance, since it reads m_isDev; a dev build sets
	 * inProduction to false.
	 */
	public final void InitializeForPush(Application application)
	{
		Log.i(TAG, "Initializing Push Notifications");
		AirshipConfigOptions config = AirshipConfigOptions.loadDefaultOptions(application);
		config.inProduction = !m_isDev;
		// Create the Airship object for the application
		UAirship.takeOff(application, config);
		PushManager.shared().setIntentReceiver(SobrioPushIntentReceiver.class);
		PushManager.enablePush();
	}
	
	/**
	 * Uninitializes (closes and nullifies database) the DatabaseManager;
	 */
	public final void Uninitialize()
	{
		Log.i(TAG, "Unitializing Sobrio Client");
		close();
		// After this, GetInstance throws until Initialize runs again.
		s_instance = null;
	}
	
	/**
	 * Gets the instance of the database manager.
	 * @return The instance
	 * @throws RuntimeException If called without first initializing the DatabaseManager.
	 */
	public static SobrioDatabaseManager GetInstance()
	{
		if(s_instance == null)
		{
			throw new RuntimeException("SobrioDatabase not initialized.");
		}
		return s_instance;
	}
	
	/**
	 * Copies the key, device info and current push APID into an argument object on the calling
	 * thread, then starts the login task; the result arrives only through cb, which may be null.
	 */
	public final void LoginToSobrio(AuthData data, GraphUser fbUser, Session fbSession, ISobrioLoginCallback cb)
	{
		SobrioLoginTaskArgs args = new SobrioLoginTaskArgs();
		args.apiKey = m_apiKey;
		args.deviceInfo = m_deviceInfo;
		args.callback = cb;
		args.data = data;
		args.fbUser = fbUser;
		args.fbSession = fbSession;
		args.uaAppId = PushManager.shared().getAPID();
		new SobrioLoginTask().execute(args);
	}
	
	public final void LogoutFromSobrio(ILogoutListener listener)
	{
		// The access token is read now, on the calling thread, so the task logs out whichever user
		// was current at call time.
		new SobrioLogoutTask(m_apiKey, getSRAAccessToken(), listener).execute();
	}
	
	/**
	 * Sends a formatted exception report to the server for analysis.
	 * @param exception The SobrioException to be formated and sent to the server.
	 */
	public final void SendErrorReport(SobrioException exception)
	{
		// Any failure while formatting or sending is only logged, so reporting an error never
		// throws back to the caller.
		try
		{							
			Feedback.SendFeedback(exception.FormatForReport(), null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error building or sending exception report.", e);
		}
	}	
	
	// SOBRIO API METHODS ****************************************************
	JSONObject Resume()
		throws SobrioClientException, SobrioDatabaseException
	{
		// Each method below forwards the api key and, except CommitUser, the current user's access
		// token read at call time; exceptions from the helper propagate unchanged.
		return SRAInteropHelper.Resume(m_apiKey, getSRAAccessToken());
	}
	
	JSONObject CommitUser(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.CommitUser(user, m_apiKey);
	}
	
	JSONObject RefreshPublicUser(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.RefreshPublicUser(user, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject RefreshPrivateUser(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.RefreshPrivateUser(user, m_apiKey, getSRAAccessToken());
	}
	
	JSONArray GetUserGroups(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetUserGroups(user, m_apiKey, getSRAAccessToken());
	}
	
	JSONArray GetUserCars(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetUserCars(user, m_apiKey, getSRAAccessToken());
	}
	
	JSONArray CreateUserCar(User user, Car car)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.CreateUserCar(user, car, m_apiKey, getSRAAccessToken());
	}
	
	JSONArray DeleteUserCar(Car car)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.DeleteUserCar(car, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject PostNewRide(Ride ride)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.PostRide(ride, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject GetCurrentRide(LatLng origin)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetCurrentRide(origin, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject RefreshRide(Ride ride)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.RefreshRide(ride, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject CancelCurrentRide()
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.CancelCurrentRide(m_apiKey, getSRAAccessToken());
	}
	
	JSONObject AcceptRideOffer(DriveSession offer, LatLng currentPos)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.AcceptRideOffer(offer, currentPos, m_apiKey, getSRAAccessToken());
	}	
	
	JSONObject DeclineRideOffer(DriveSession offer, LatLng currentPos)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.DeclineRideOffer(offer, currentPos, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject PayForCurrentRide(Ride.RidePaymentInfoHolder paymentInfo)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.PayForCurrentRide(paymentInfo, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject SendMessageToDriver(DriveSession driveOffer, String text)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.SendMessageToDriver(driveOffer, text, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject GetMessagesAsRider(DriveSession driveOffer)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetMessagesAsRider(driveOffer, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject RateCurrentDriver(Rating.RatingValue rating, String optionalFeedback)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.RateCurrentDriver(rating, optionalFeedback, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject ReportCurrentDriver(String optionalFeedback)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.ReportCurrentDriver(optionalFeedback, m_apiKey, getSRAAccessToken());
	}
	
	JSONArray GetGroupsForEmail(String email)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetGroupsForEmail(email, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject AddCreditCard(User user, CreditCard card)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.AddCreditCard(user, card, m_apiKey, getSRAAccessToken());
	}	
	
	JSONArray GetCreditCards(User user)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.GetCreditCards(user, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject UpdateCreditCard(CreditCard card)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.UpdateCreditCard(card, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject DeleteCreditCard(CreditCard card)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.DeleteCreditCard(card, m_apiKey, getSRAAccessToken());
	}
	
	JSONObject SendFeedback(String message)
		throws SobrioClientException, SobrioDatabaseException
	{
		return SRAInteropHelper.SendFeedback(message, m_apiKey, getSRAAccessToken());
	}
	
	//SOBRIO OBJECT CACHING **************************
	
	<T extends SobrioDomainObject> T GetOrCreateDomainObject(String objectId, Class<T> cls)
		throws SobrioClientException
	{
		// Without data the object is built from its id alone and registered in the cache under
		// that id.
		return GetOrCreateDomainObject(objectId, cls, null);
	}
	
	<T extends SobrioDomainObject> T GetOrCreateDomainObject(String objectId, Class<T> cls, JSONObject data)
		throws SobrioClientException
	{
		// The whole lookup-or-create runs under the cache lock, so two threads asking for one id
		// cannot both miss and create separate objects; UpdateCachedDomainObject re-enters the
		// same lock.
		synchronized(m_objectCache)
		{
			T create = null;
			// get from cache, only if it is of exactly the requested class
			if(m_objectCache.containsKey(objectId))
			{
				// The weak reference may already be cleared, giving null; then, or when the cached
				// object's exact class differs (a subclass does not match), a new object is made
				// and replaces the entry for that id.
				SobrioDomainObject cached = m_objectCache.get(objectId).get();
				if(cached != null && cached.getClass() == cls)
				{
					create = cls.cast(cached);
					if(data != null)
					{
						// On a hit, new data is applied to the existing instance, so every holder
						// of it sees the update.
						create.SetInternalData(data);
					}	
					return create;
				}
			}
			// else create a new fresh little one
			try 
			{
				create = cls.newInstance();
				// With data, the domain object's SetInternalData registers the new object in the
				// cache when the id in data differs from the fresh object's id.
				if(data != null)
				{
					create.SetInternalData(data);
				}
				else
				{
					// Without data, the id is written into the internal JSON, the cache entry is
					// made directly and m_cachedObjectId is set, the same state SetInternalData
					// would leave.
					create.GetInternalData().put(SobrioDomainObject.OBJ_OBJECTID, objectId);
					UpdateCachedDomainObject(objectId, objectId, create);
					create.m_cachedObjectId = objectId;
				}	
				return create;
			}
			catch (InstantiationException e) 
			{
				throw new SobrioClientException(e);
			}
			catch (IllegalAccessException e) 
			{
				throw new SobrioClientException(e);
			}
			catch (JSONException e) 
			{
				// The put above is the only call here declared to throw JSONException, and create
				// is already non-null when it runs.
				throw new SobrioMarshallingException(create, e);
			}
		}
	}
	
	/**
	 * Moves an object's entry from oldObjectId to newObjectId, e.g. "" to "abc"; when both are
	 * equal the entry is just replaced. Only a weak reference is stored, so the cache never keeps
	 * an object alive.
	 */
	void UpdateCachedDomainObject(String oldObjectId, String newObjectId, SobrioDomainObject object)
	{
		synchronized(m_objectCache)
		{
			if(m_objectCache.containsKey(oldObjectId))
			{
				m_objectCache.remove(oldObjectId);
			}				
			m_objectCache.put(newObjectId, new WeakReference<SobrioDomainObject>(object));
		}
	}
	
	// PRIVATE HELPER METHODS ************************************************
	
	private void close()
	{
		m_apiKey.replace(m_apiKey, "");
		m_objectCache.clear();
	}		
	
	/**
	 * Read on each call, so after a confirmed logout the token is the empty string.
	 */
	private String getSRAAccessToken()
	{
		// Returns the access token of the current user.
		return User.GetCurrentUser().getAccessToken();
	}
	
	private static final class SobrioLoginTask
		extends AsyncTask<SobrioLoginTaskArgs, Void, SobrioLoginTaskArgs>
	{
		private JSONObject m_resultData;
		
		@Override
		protected SobrioLoginTaskArgs doInBackground(SobrioLoginTaskArgs... args)
		{
			// Only the first argument is used; LoginToSobrio passes exactly one.
			SobrioLoginTaskArgs arg = args[0];
			try
			{
				// Runs on a background thread; the response then fills the current user under
				// User.currUserLock, so code locking on it sees the server data and Facebook state
				// change together.
				m_resultData = SRAInteropHelper.SobrioLogin(arg.data, arg.deviceInfo, arg.uaAppId, arg.apiKey);
				
				synchronized(User.currUserLock)
				{
					User currUser = User.GetCurrentUser();
					currUser.SetInternalData(m_resultData);
					currUser.SetFacebookUser(arg.fbUser);
					currUser.SetFacebookSession(arg.fbSession);
				}
			}
			catch(SobrioException ex)
			{
				// Failures are stored in the args rather than thrown, so onPostExecute still runs
				// and reports them; any other exception is wrapped as SobrioClientException.
				arg.exception = ex;
			}
			catch (Exception e)
			{
				arg.exception = new SobrioClientException(e);
			}
			return arg;
		}
		
		@Override
		protected void onPostExecute(SobrioLoginTaskArgs args)
		{
			// Runs on the main thread whether or not login failed, setting the push alias to the
			// current user's object id before the callback fires.
			PushManager.shared().setAlias(User.GetCurrentUser().GetObjectId());
			if (args.callback != null)
			{
				args.callback.SobrioLoginComplete(args.exception);
			}
		}
	}
	
	/**
	 * Mutable holder carrying inputs to the login task and the resulting exception back; exception
	 * stays null on success.
	 */
	private static class SobrioLoginTaskArgs
	{
		AuthData data;
		GraphUser fbUser;
		Session fbSession;
		DeviceInfo deviceInfo;
		SobrioException exception;
		ISobrioLoginCallback callback;
		String apiKey;
		String uaAppId;
	}
	
	private static final class SobrioLogoutTask extends AsyncTask<Void, Void, SobrioException>
	{
		/**
		 * Written in doInBackground and read in onPostExecute; stays false if the logout call
		 * threw.
		 */
		private boolean m_result = false;
		private final String m_apiKey;
		private final String m_accessToken;
		private final ILogoutListener m_listener;
		
		public SobrioLogoutTask(String apiKey, String accessToken, ILogoutListener listener)
		{
			m_apiKey = apiKey;
			m_accessToken = accessToken;
			m_listener = listener;
		}
		
		@Override
		protected SobrioException doInBackground(Void... args)
		{
			SobrioException ex = null;
			try
			{
				m_result = SRAInteropHelper.SobrioLogout(m_apiKey, m_accessToken);
				if(m_result)
				{
					// Only a confirmed logout clears the token; a false result leaves it in place.
					User.GetCurrentUser().setAccessToken("");
				}
			}
			catch(SobrioException e)
			{
				ex = e;
			}
			catch (Exception e)
			{
				ex = new SobrioClientException(e);
			}
			return ex;
		}
		
		@Override
		protected void onPostExecute(SobrioException exception)
		{
			try
			{
				// The active Facebook session is closed even when the server logout failed, and an
				// error here is only logged so the listener is still called.
				Session session = Session.getActiveSession();
			    if (session != null)
			    {
			        session.close();
			    }
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error closing facebook session.", ex);
			}
			if (m_listener != null)
			{
				m_listener.LogoutComplete(m_result, exception);
			}
		}
	}
}
