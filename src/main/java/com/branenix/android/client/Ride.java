package com.branenix.android.client;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ride extends SobrioDomainObject {
	
	/**
	 * Holds the group object id when a ride is created. Server data read in SetInternalData is
	 * parsed into a Group.
	 */
	static final String RIDE_GROUP = "group";
	static final String RIDE_ACCEPTEDDRIVER = "acceptedDriver";
	static final String RIDE_ACCEPTEDTIME = "acceptedTime";
	
	// Offer info
	static final String RIDE_OFFERS = "offers";
	static final String RIDE_OFFERS_DECLINED = "offerDeclines";
	static final String RIDE_RIDER = "rider";
	
	// Ride status
	static final String RIDE_STATUS_RIDERCANCELLED = "statusRiderCancelled";
	static final String RIDE_STATUS_DRIVERCANCELLED = "statusDriverCancelled";
	static final String RIDE_STATUS_CONFIRMED = "statusConfirmed";
	static final String RIDE_STATUS_INPROGRESS = "statusInProgress";
	static final String RIDE_STATUS_COMPLETE = "statusComplete";
	static final String RIDE_STATUS_RIDERREPORTED = "statusRiderReported";
	static final String RIDE_STATUS_DRIVERREPORTED = "statusDriverReported";
	static final String RIDE_STATUS_RIDERNOSHOW = "statusRiderNoShow";

	
	// Payment info
	static final String RIDE_TRANSACTION = "transaction";
	
	// Ride rating
	static final String RIDE_RATEDBYDRIVER = "ratedByDriver";
	static final String RIDE_RATEDBYRIDER = "ratedByRider";  
	
	static final String RIDE_EXPIRETIME = "expireTime";
	
	// Time scheduled for the pickup
	static final String RIDE_STARTTIME = "startTime";
	
	/**
	 * Sent to the server when an offer is accepted or declined, so the rider's location should be
	 * set before those calls.
	 */
	static final String RIDE_CURRENTLOC = "currentLoc";
	static final String RIDE_STARTLOC = "startLoc";
	
	static final String RIDE_FROM = "from";
	static final String RIDE_TO = "to";
	
	static final String RIDE_PASSENGERS = "passengers";
	
	/**
	 * Mutated only while holding its own lock. The reference never changes, so that lock stays
	 * stable.
	 */
	private final List<RideOffer> 	m_rideOffers 		= new ArrayList<RideOffer>();
	private final Object			m_netLock 			= new Object();
	/**
	 * Serializes payments on this ride, separately from refreshes that use m_netLock.
	 */
	private final Object			m_payLock 			= new Object();
	
	private User					m_cachedRider;
	private Group 					m_cachedGroup;
	private LatLng 					m_currentLoc;
	private LatLng 					m_startLoc;
	private RideOffer				m_cachedAcceptedOffer;
	
	private boolean 				m_userCreated 		= false;
	/**
	 * Set to true once the server has accepted the ride through PublishRideTask.
	 */
	private boolean 				m_userPosted 		= false;
	
	/**
	 * Shared by all tasks. It is written in onPreExecute and onPostExecute, which run on the UI
	 * thread, and read by listeners after each write.
	 */
	private static Ride				s_currentRideCache;
	
	Ride() {
		m_cachedAcceptedOffer = null;
	}
	
	private Ride(boolean userCreated)
	{
		m_userCreated = userCreated;
		m_cachedAcceptedOffer = null;
	}
	
	//
	// Public methods
	//
	
	/**
	 * Creates a new Ride instance with the necessary fields to be created. Make sure you always create
	 * new rides with this method.
	 */
	public static final Ride CreateNewRide(Group group, Date pickUpTime, LatLng pickUpPosition, String from, String to, int passengers)
	{
		// Only this factory marks a ride as user created. The placeholder rides made by the tasks
		// pass false.
		Ride newRide = new Ride(true /*userCreated*/);
		
		try
		{
			JSONObject internalData = newRide.GetInternalData();
			
			// The group is stored by object id only, so group must not be null.
			internalData.put(RIDE_GROUP, group.GetObjectId());
			internalData.put(RIDE_STARTTIME, pickUpTime);
			internalData.put(RIDE_STARTLOC, pointToJSON(pickUpPosition));
			internalData.put(RIDE_FROM, from);
			internalData.put(RIDE_TO, to);
			internalData.put(RIDE_PASSENGERS, passengers);
		}
		catch(JSONException ex)
		{
			// A failed put is wrapped unchecked, so callers of this factory see no checked
			// exception.
			throw new RuntimeException(new SobrioClientException(ex));
		}
	
		return newRide;
	}
	
	public final synchronized void RefreshAsync(IRefreshObjectListener callback)
	{
		new SobrioDomainObject.RefreshTask(this, callback).execute();
	}
	
	public final User GetRider()
	{
		return m_cachedRider;
	}
	
	/**
	 * Retrieves the time and date that the rider specified for this ride. This time corresponds to when
	 * the rider would like to be picked up.
	 * 
	 * @return A time and date object that represents the pick up time for this ride.
	 */
	public final Date GetStartTime()
	{
		return getDateField(RIDE_STARTTIME);
	}
	
	/**
	 * Retrieves the expiration time and date for this ride.
	 * 
	 * @return A time and date object that represents the time when this ride request will expire.
	 */
	public final Date GetExpireTime()
	{
		return getDateField(RIDE_EXPIRETIME);
	}
	
	/**
	 * Retrieves the time and date that a driver accepted the ride request.
	 * 
	 * @return A time and date object that represents the time when this ride was accepted by a driver.
	 */
	public final Date GetAcceptedTime()
	{
		return getDateField(RIDE_ACCEPTEDTIME);
	}
	
	public final LatLng GetCurrentLoc()
	{
		return m_currentLoc;
	}
	
	public final synchronized void SetCurrentLoc(LatLng currentLoc)
	{
		// The cached location and the stored field are updated together, so GetCurrentLoc matches
		// the data sent to the server.
		m_currentLoc = currentLoc;
		putFieldName(RIDE_CURRENTLOC, currentLoc);
	}
	
	public final LatLng GetStartLoc()
	{
		return m_startLoc;
	}
	
	public final String GetFromPosition()
	{
		return getStringField(RIDE_FROM);
	}
	
	public final String GetToPosition()
	{
		return getStringField(RIDE_TO);
	}
	
	public final int GetPassengers()
	{
		return getIntField(RIDE_PASSENGERS);
	}
	
	/**
	 * A ride offer could be seen as a list of all the drivers that are interested in giving you a ride. Each entry in the list
	 * represents a single driver's "drive session".
	 */
	public final List<RideOffer> GetOffers()
	{
		synchronized(m_rideOffers)
		{
			// Returns the live list, not a copy. SetInternalData clears and refills it while
			// holding this list's lock, so callers that iterate should synchronize on the returned
			// list.
			return m_rideOffers;
		}
	}
	
	public final RideOffer GetAcceptedRideOffer()
	{
		return m_cachedAcceptedOffer;
	}
	
	public final Group GetGroup()
	{
		synchronized(this)
		{
			return m_cachedGroup;
		}
	}

	public final boolean IsRatedByRider()
	{
		return optBoolField(RIDE_RATEDBYRIDER);
	}
	
	public final boolean IsRatedByDriver()
	{
		return optBoolField(RIDE_RATEDBYDRIVER);
	}
	
	public final boolean IsComplete()
	{
		return optBoolField(RIDE_STATUS_COMPLETE);
	}
	
	public final boolean IsInProgress()
	{
		return optBoolField(RIDE_STATUS_INPROGRESS);
	}
	
	public final boolean IsConfirmed()
	{
		return optBoolField(RIDE_STATUS_CONFIRMED);
	}
	
	public final boolean IsRiderCancelled()
	{
		return optBoolField(RIDE_STATUS_RIDERCANCELLED);
	}
	
	public final boolean IsDriverCancelled()
	{
		return optBoolField(RIDE_STATUS_DRIVERCANCELLED);
	}
	
	public final boolean IsRiderReported()
	{
		return optBoolField(RIDE_STATUS_RIDERREPORTED);
	}
	
	public final boolean IsDriverReported()
	{
		return optBoolField(RIDE_STATUS_DRIVERREPORTED);
	}
	
	public final boolean IsRiderNoShow()
	{
		return optBoolField(RIDE_STATUS_RIDERNOSHOW);
	}
	
	public final boolean IsExpired()
	{
		// Compares against the device clock at the moment of the call, so the result can change
		// between calls without any refresh.
		return GetExpireTime().before(Calendar.getInstance().getTime());
	}
	
	/**
	 * Using the references already available, the site will be contacted to publish the new ride request. After successfully
	 * creating the new ride, the listener will be called back with the new ride object that can be used to track
	 * progress of the ride request.
	 */
	public final void PublishNewRide(IRidePublishListener callback)
	{
		(new PublishRideTask(callback)).execute(this);
	}
	
	/**
	 * Returns the cached current ride, or null if none has been cached.
	 */
	public static Ride GetCachedCurrentRide()
	{
		return s_currentRideCache;
	}
	
	/**
	 * Downloads any new information about the current ride from the site. After successfully completing the call,
	 * the provided callback will be called with the ride object.
	 */
	public static void GetCurrentRide(LatLng riderLatLng, IGetCurrentRideListener callback)
	{
		(new GetCurrentRideTask(callback)).execute(riderLatLng);
	}
	
	/**
	 * Makes a call to cancel the current ride. On success the cached current ride is cleared.
	 */
	public static void CancelCurrentRide(IRideCancelListener callback)
	{
		(new CancelRideTask(callback)).execute();
	}

    public final void AcceptOffer(DriveSession drive, IAcceptRideListener callback) {
    	new AcceptRideTask(this, callback).execute(drive);
	}
    
    public final void DeclineOffer(DriveSession drive, IDeclineRideListener callback) {
    	new DeclineRideTask(this, callback).execute(drive);
	}

    /**
     * Pay for the current ride. Payment requests on the same ride are serialized on the
     * ride's payment lock.
     */
    public final void PayForCurrentRide(RidePaymentInfoHolder paymentInfo, IPayForRideListener callback) {
    	new PayForRideTask(this, callback).execute(paymentInfo);
	}

    /**
     * The draft message is added to the ride offer's pending messages while it is sent and removed
     * after it was sent successfully. The draft message is marked as sending before the call and
     * its sending and failed flags are updated afterwards.
     */
    public final void SendMessageToDriver(RideOffer offer, RideOffer.PendingChatMessage draftMessage, ISendMessageToDriverListener callback) {
    	// Flags are set on the calling thread before the task starts, so the sending state shows
    	// at once. A retried message also loses its earlier failure mark.
    	draftMessage.SetFailed(false /*sendFailed*/);
    	draftMessage.SetSending(true /*sending*/);
    	(new SendMessageToDriverTask(offer, this, callback)).execute(draftMessage);
	}
    
    /**
     * Asynchronously performs the REST call on the server for the messages associated with the drive session
     * object associated with the parameter.
     */
    public final void GetMessagesAsRider(RideOffer offer, IGetMessagesAsRiderListener callback) {
    	(new GetMessagesAsRiderTask(offer, this, callback)).execute();
	}

    /**
     * Asynchronously performs the REST call on the site to rate the current driver as a rider. The
     * listener is called back with the new rating.
     */
	public final void RateDriver(Rating.RatingValue rating, String comment, IRateDriverListener callback) {
		(new RateDriverTask(this, rating, comment, callback)).execute();
	}
	
	public final void ReportDriver(String complaint, IReportDriverListener callback) {
		(new ReportDriverTask(this, callback)).execute(complaint);
	}
	
	//
	// Protected scope
	//
	
	@Override
	protected JSONObject RefreshInternal() throws SobrioClientException,
			SobrioDatabaseException 
	{
		// Serializes network refreshes of this ride. This is separate from the instance monitor
		// that the synchronized methods use.
		synchronized(m_netLock)
		{
			return SobrioDatabaseManager.GetInstance().RefreshRide(this);
		}
	}
	
	protected boolean IsUserCreated()
	{
		return m_userCreated;
	}
	
	protected boolean IsUserPosted()
	{
		return m_userPosted;
	}

	/**
	 * Updates the cached ride fields from the given data.
	 */
	@Override
	protected void SetInternalData(JSONObject internalData)
			throws SobrioClientException {
		super.SetInternalData(internalData);

		// Setup the accepted driver
		if(hasNonNullField(internalData, RIDE_ACCEPTEDDRIVER))
		{
			JSONObject acceptedOfferJSON = getJSONObjectField(RIDE_ACCEPTEDDRIVER);
			// An accepted driver entry without a "driver" value leaves any previously cached
			// accepted offer in place.
			if(acceptedOfferJSON != null && !acceptedOfferJSON.isNull("driver"))
			{
				m_cachedAcceptedOffer = new RideOffer();
				m_cachedAcceptedOffer.SetInternalData(acceptedOfferJSON);
			}	
		}
		
		if(hasNonNullField(internalData, RIDE_OFFERS))
		{
			JSONArray rideOffers = getJSONArrayField(RIDE_OFFERS);
			
			synchronized(m_rideOffers)
			{
				if(rideOffers != null)
				{
					parseOffers(rideOffers, m_rideOffers);
				}
				else
				{
					// A present field that does not read as an array empties the offer list.
					m_rideOffers.clear();
				}
			}
		} 
		
		if(hasNonNullField(internalData, RIDE_RIDER))
		{
			m_cachedRider 	= getDomainObjectField(RIDE_RIDER, User.class);
		}
		
		if(hasNonNullField(internalData, RIDE_GROUP))
		{
			m_cachedGroup 	= getDomainObjectField(RIDE_GROUP, Group.class);
		}
		
		if(hasNonNullField(internalData, RIDE_CURRENTLOC))
		{
			m_currentLoc = optPointField(RIDE_CURRENTLOC);
		}
		
		if(hasNonNullField(internalData, RIDE_STARTLOC))
		{
			m_startLoc = optPointField(RIDE_STARTLOC);
		}
	}
	
	protected static void SetCachedCurrentRide(Ride updatedRide)
	{
		s_currentRideCache = updatedRide;
	}

	@Override
	public final synchronized boolean HasCompleteData()
	{
		return validateRideData(GetInternalData());
	}
	
	//
	// Package scope
	//
	
	static boolean validateRideData(JSONObject rideData)
	{
		return validateDomainData(rideData);
	}
	
	synchronized void setUserPosted(final boolean isPosted)
	{
		m_userPosted = isPosted;
	}
	
	//
	// Parsing methods
	//
	
	private static final void parseOffers(JSONArray offers, List<RideOffer> updateList) throws SobrioClientException 
	{
		// Rebuilds the offer list in server order. Existing RideOffer instances are reused when
		// their drive session object id matches, so references held elsewhere stay current. An
		// entry that is not a JSON object is logged and dropped.
		ArrayList<RideOffer> newOffers = new ArrayList<RideOffer>();
		
		for(int i=0; i<offers.length(); i++)
		{
			try 
			{
				JSONObject jsonOffer = offers.getJSONObject(i);
				RideOffer updateOffer = null;
				
				try 
				{
					// Locate in the existing array first and then new
					DriveSession newDrive = getDomainObjectField("driver", DriveSession.class, jsonOffer, null /*domainObject*/);
					
					for(RideOffer currentOffer : updateList) 
					{
						if(currentOffer.GetDriveSession().GetObjectId().contentEquals(newDrive.GetObjectId())) 
						{
							updateOffer = currentOffer;
							break;
						}
					}
				}
				catch(NullPointerException ne) {
					Log.e("Sobrio Ride Offer", "Error parsing item in ride offer array", ne);
				}
				catch(SobrioClientException sce) {
					Log.e("Sobrio Ride Offer", "Error parsing item in ride offer array", sce);
				}
				
				// A driver that is missing, fails to parse or has no match in the old list gets a
				// fresh RideOffer, so such entries still appear.
				if(updateOffer == null) {
					updateOffer = new RideOffer();
				}
				
				updateOffer.SetInternalData(jsonOffer);
				newOffers.add(updateOffer);		
			}
			catch (JSONException e) {
				Log.e("Sobrio Ride Offer", "Error parsing item in ride offer array", e);
			}
		}
		
		// The list is cleared only after every entry has been parsed. If SetInternalData throws
		// part way through, the exception leaves the caller's list unchanged.
		updateList.clear();
		updateList.addAll(newOffers);
	}
	
	//
	// Async Tasks
	//
	
	private static class PublishRideTask  extends AsyncTask<Ride, Void, SobrioException>
	{
		private Ride							m_ride;
		private final IRidePublishListener		m_listener;
		private JSONObject						m_resultData;
		
		public PublishRideTask(IRidePublishListener callback)
		{
			m_listener		= callback;
		}
		
		@Override
		protected SobrioException doInBackground(Ride... params) 
		{
			m_ride = params[0];
			SobrioException exception = null;
			
			try
			{
				m_resultData = SobrioDatabaseManager.GetInstance().PostNewRide(m_ride);
				// Marked as posted as soon as the server accepts it, before parsing. A later
				// schema or parse failure still leaves the ride flagged as posted.
				m_ride.setUserPosted(true /*postedToServer*/);
				// Server data replaces the locally built fields, including the object id the
				// server assigned.
				m_ride.SetInternalData(m_resultData);			// Overwrite the data now that the site processed our ride
				if(!m_ride.HasCompleteData())
				{
					throw new SobrioSchemaException(m_resultData, m_ride);
				}
			}
			catch(SobrioException e)
			{
				exception = e;
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) {
			
			// Make sure we update the current ride cache if succesful
			if(result == null)
			{
				// Cache updates run on the UI thread in onPostExecute. The cache is set before the
				// listener is called, so a listener that reads GetCachedCurrentRide sees the
				// outcome of this call.
				s_currentRideCache = m_ride;
			}
			else
			{
				s_currentRideCache = null;
			}
			
			// Send to the listener last after updating all global states
			if(m_listener != null)
			{
				m_listener.RidePublishComplete(m_ride, result);
			}
		}
	}
	
	private static class GetCurrentRideTask extends AsyncTask<LatLng, Void, SobrioException>
	{
		private final IGetCurrentRideListener	m_listener;
		private JSONObject						m_resultData;
		private Ride							m_ride;
		
		public GetCurrentRideTask(IGetCurrentRideListener callback)
		{
			m_listener = callback;			
		}

		@Override
		protected void onPreExecute()
		{
			// Make sure a current ride is cached while the request runs
			if(s_currentRideCache == null)
			{
				// The placeholder ride has no data and is not user created. It is replaced or
				// cleared in onPostExecute whatever the outcome.
				s_currentRideCache = new Ride(false /*userCreated*/);
			}
		}
		
		@Override
		protected SobrioException doInBackground(LatLng... params) 
		{
			SobrioException exception = null;
			LatLng ridersLoc = params[0];
			
			try
			{
				try
				{
					// An empty or null response means the rider has no current ride; the task then
					// finishes with a null ride and no exception, which clears the cache.
					m_resultData = SobrioDatabaseManager.GetInstance().GetCurrentRide(ridersLoc);
					if(m_resultData != null && m_resultData.length() > 0)
					{
						m_ride = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(getObjectIdFromJSON(m_resultData), Ride.class, m_resultData);
						if(!m_ride.HasCompleteData())
						{
							throw new SobrioSchemaException(m_resultData, m_ride);
						}
					}
					else
					{
						m_ride = null;
					}
				}
				catch(SobrioException e)
				{
					exception = e;
				}
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException exception) 
		{
			// Set the outstanding ride before calling out so anyone else who reads
			// the cache gets the correct ride.
			if(exception == null)
			{
				s_currentRideCache = m_ride;
			}
			else
			{
				s_currentRideCache = null;
			}
			
			if(m_listener != null)
			{
				m_listener.GetCurrentRideComplete(s_currentRideCache, exception);
			}
		}
	}
	
	private static class CancelRideTask extends AsyncTask<Void, Void, SobrioException>
	{
		private final IRideCancelListener		m_listener;
		private JSONObject						m_resultData;
		private Ride							m_ride;
		
		public CancelRideTask(IRideCancelListener callback)
		{
			m_listener = callback;			
		}

		@Override
		protected SobrioException doInBackground(Void... params) 
		{
			SobrioException exception = null;
			
			try
			{
				m_resultData = SobrioDatabaseManager.GetInstance().CancelCurrentRide();
				m_ride = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(getObjectIdFromJSON(m_resultData), Ride.class, m_resultData);
			}
			catch(SobrioException e)
			{
				exception = e;
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			// A successful cancel clears the cache even though the response was parsed into a
			// ride. On failure the cache takes that parsed ride, which is null when the call or
			// parse threw first.
			if(result == null)
			{
				s_currentRideCache = null;
			}
			else
			{
				s_currentRideCache = m_ride;
			}
			
			if(m_listener != null)
			{
				m_listener.RideCancelComplete(result);
			}
		}
	}

	private static class GetMessagesAsRiderTask extends AsyncTask<Void, Void, SobrioException>
	{
		private final IGetMessagesAsRiderListener	m_listener;
		private final RideOffer						m_offer;
		private final Ride							m_ride;
		private JSONObject							m_result;
		
		public GetMessagesAsRiderTask(RideOffer offer, Ride ride, IGetMessagesAsRiderListener callback)
		{
			m_offer		= offer;
			m_listener	= callback;
			m_ride		= ride;
		}
		
		@Override
		protected SobrioException doInBackground(Void... params) 
		{
			// Holding the offer's message lock keeps concurrent fetches on one offer from
			// interleaving their chat data updates.
			synchronized(m_offer.getMessageLock)
			{
				SobrioException exception = null;
				
				try
				{
					m_result = SobrioDatabaseManager.GetInstance().GetMessagesAsRider(m_offer.GetDriveSession());
					m_offer.setChatObjectData(m_result);
					if(!m_offer.HasCompleteData())
					{
						throw new SobrioSchemaException(m_result, m_offer);
					}
				}
				catch(SobrioException e)
				{
					exception = e;
				}
				catch(Exception e)
				{
					exception = new SobrioClientException(e);
				}
				
				return exception;
			}
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(m_listener != null)
			{
				m_listener.GetMessagesAsRiderComplete(m_offer, m_ride, result);
			}
		}
	}
	
	private static class PayForRideTask extends AsyncTask<RidePaymentInfoHolder, Void, SobrioException>
	{
		private final IPayForRideListener	m_listener;
		private final Ride					m_ride;
		private JSONObject					m_result;
		
		public PayForRideTask(Ride ride, IPayForRideListener callback)
		{
			m_ride		= ride;
			m_listener	= callback;
		}
		
		@Override
		protected SobrioException doInBackground(RidePaymentInfoHolder... params) 
		{
			synchronized(m_ride.m_payLock)
			{
				SobrioException exception = null;
				RidePaymentInfoHolder paymentInfo = params[0];
				
				try
				{
					m_result = SobrioDatabaseManager.GetInstance().PayForCurrentRide(paymentInfo);
			
					// Set the object attributes here. If the parse fails the post execute gets the exception
					m_ride.SetInternalData(m_result);
					if(!m_ride.HasCompleteData())
					{
						throw new SobrioSchemaException(m_result, m_ride);
					}
				}
				catch(SobrioException e)
				{
					exception = e;
				}
				catch(Exception e)
				{
					exception = new SobrioClientException(e);
				}
				
				return exception;
			}
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			// A failed payment leaves the cache untouched. The listener gets whatever ride is
			// cached, which may be a different ride or null.
			if(result == null)
			{
				s_currentRideCache = m_ride;
			}
			
			if(m_listener != null)
			{
				m_listener.PayForRideComplete(s_currentRideCache, result);
			}
		}
	}
	
	private static class SendMessageToDriverTask extends AsyncTask<RideOffer.PendingChatMessage, Void, SobrioException>
	{
		private final ISendMessageToDriverListener		m_listener;
		private final RideOffer							m_offer;
		private final Ride								m_ride;
		private JSONObject								m_result;
		private RideOffer.PendingChatMessage			m_pendingMessage;
		
		public SendMessageToDriverTask(RideOffer offer, Ride ride, ISendMessageToDriverListener callback)
		{
			m_offer		= offer;
			m_listener	= callback;
			m_ride		= ride;
		}
		
		@Override
		protected SobrioException doInBackground(RideOffer.PendingChatMessage... params) 
		{
			// Holding the offer's send lock keeps sends on one offer in order. Each send adds,
			// posts and removes its own message.
			synchronized(m_offer.sendMessageLock)
			{
				SobrioException exception = null;
				m_pendingMessage = params[0];
				
				try
				{
					// The message counts as pending from before the network call. It is removed
					// only after a complete response, so a failed send stays in the offer's
					// pending list.
					m_offer.addPendingMessage(m_pendingMessage);
					
					m_result = SobrioDatabaseManager.GetInstance().SendMessageToDriver(m_offer.GetDriveSession(), m_pendingMessage.GetMessage());
					m_offer.setChatObjectData(m_result);
					
					if(!m_offer.HasCompleteData())
					{
						throw new SobrioSchemaException(m_result, m_offer);
					}
					else
					{
						m_offer.removePendingMessage(m_pendingMessage);
					}
				}
				catch(SobrioException e)
				{
					exception = e;
				}
				catch(Exception e)
				{
					exception = new SobrioClientException(e);
				}
				
				// Flags are updated on every path, success or failure, so the message never stays
				// marked as sending.
				m_pendingMessage.SetFailed(exception != null /*sendFailed*/);
				m_pendingMessage.SetSending(false /*sending*/);
				return exception;
			}
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(m_listener != null)
			{
				m_listener.SendMessageToDriverComplete(m_offer, m_ride, result);
			}
		}
	}
	
	private static class AcceptRideTask extends AsyncTask<DriveSession, Void, SobrioException>
	{
		private final IAcceptRideListener	m_listener;
		private final Ride					m_ride;
		private DriveSession				m_drive;
		
		public AcceptRideTask(Ride ride, IAcceptRideListener callback)
		{
			m_ride		= ride;
			m_listener	= callback;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Make sure a current ride is cached while the request runs
			if(s_currentRideCache == null)
			{
				s_currentRideCache = new Ride(false /*userCreated*/);
			}
		}
		
		@Override
		protected SobrioException doInBackground(DriveSession... params) 
		{
			SobrioException exception = null;
			m_drive = params[0];
			
			try
			{
				// Accept the offer on the server
				JSONObject result = SobrioDatabaseManager.GetInstance().AcceptRideOffer(m_drive, m_ride.GetCurrentLoc());
			
				// Set the object attributes here. If the parse fails the post execute gets the exception
				m_ride.SetInternalData(result);
				// Validates the raw response rather than the merged ride data, so fields kept from
				// earlier data do not make an incomplete response pass.
				if(!validateRideData(result))
				{
					throw new SobrioSchemaException(result, s_currentRideCache);
				}
			}
			catch(SobrioException e)
			{
				exception = e;
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(result == null)
			{
				s_currentRideCache = m_ride;
			}
			else
			{
				s_currentRideCache = null;
			}
			
			if(m_listener != null)
			{
				m_listener.AcceptRideComplete(s_currentRideCache, m_drive, result);
			}
		}
	}
	
	private static class DeclineRideTask extends AsyncTask<DriveSession, Void, SobrioException>
	{
		private final IDeclineRideListener	m_listener;
		private final Ride					m_ride;
		private DriveSession				m_drive;
		
		public DeclineRideTask(Ride ride, IDeclineRideListener callback)
		{
			m_ride		= ride;
			m_listener	= callback;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Make sure a current ride is cached while the request runs
			if(s_currentRideCache == null)
			{
				s_currentRideCache = new Ride(false /*userCreated*/);
			}
		}
		
		@Override
		protected SobrioException doInBackground(DriveSession... params) 
		{
			SobrioException exception = null;
			m_drive = params[0];
			
			try
			{
				// Decline the offer on the server
				JSONObject result = SobrioDatabaseManager.GetInstance().DeclineRideOffer(m_drive, m_ride.GetCurrentLoc());
			
				// Set the object attributes here. If the parse fails the post execute gets the exception
				m_ride.SetInternalData(result);
				if(!m_ride.HasCompleteData())
				{
					throw new SobrioSchemaException(result, s_currentRideCache);
				}
			}
			catch(SobrioException e)
			{
				exception = e;
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(result == null)
			{
				s_currentRideCache = m_ride;
			}
			else
			{
				s_currentRideCache = null;
			}
			
			if(m_listener != null)
			{
				m_listener.DeclineRideComplete(s_currentRideCache, m_drive, result);
			}
		}
	}
	
	private static class RateDriverTask extends AsyncTask<Void, Void, SobrioException>
	{
		private final IRateDriverListener	m_listener;
		private final Ride					m_ride;
		private JSONObject					m_result;
		private DriverRating				m_rating;
		private final Rating.RatingValue	m_ratingValue;
		private final String				m_message;
		
		public RateDriverTask(Ride ride, Rating.RatingValue ratingVal, String comment, IRateDriverListener callback)
		{
			m_ratingValue	= ratingVal;
			m_ride			= ride;
			m_message		= comment;
			m_listener		= callback;
		}
		
		@Override
		protected SobrioException doInBackground(Void... params) 
		{
			SobrioException exception = null;
			
			try
			{
				// The response is parsed as a DriverRating, not as a Ride, so this ride's fields
				// do not change here.
				m_result = SobrioDatabaseManager.GetInstance().RateCurrentDriver(m_ratingValue, m_message);
			
				// Set the object attributes here. If the parse fails the post execute gets the exception
				m_rating	= SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(getObjectIdFromJSON(m_result), DriverRating.class, m_result);
				if(!m_rating.HasCompleteData())
				{
					throw new SobrioSchemaException(m_result, m_ride);
				}
			}
			catch(SobrioException e)
			{
				exception = e;
			}
			catch(Exception e)
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(m_listener != null)
			{
				m_listener.RateDriverComplete(m_rating, m_ride, result);
			}
		}
	}
	
	private static class ReportDriverTask extends AsyncTask<String, Void, SobrioException>
	{
		private final IReportDriverListener	m_listener;
		private final Ride					m_ride;
		private JSONObject 					m_result;
		private Report 						m_report;
		
		public ReportDriverTask(Ride ride, IReportDriverListener callback)
		{
			m_ride		= ride;
			m_listener	= callback;
		}
		
		@Override
		protected SobrioException doInBackground(String... params) 
		{
			SobrioException exception = null;
			String message = params[0];
			
			try 
			{
				m_result = SobrioDatabaseManager.GetInstance().ReportCurrentDriver(message);
			
				// Set the object attributes here. If the parse fails the post execute gets the exception
				// The response becomes a Report object. The ride itself is not updated by
				// reporting.
				m_report = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(getObjectIdFromJSON(m_result), Report.class, m_result);
				if(!m_report.HasCompleteData()) 
				{
					throw new SobrioSchemaException(m_result, m_ride);
				}
			}
			catch(SobrioException e) 
			{
				exception = e;
			}
			catch(Exception e) 
			{
				exception = new SobrioClientException(e);
			}
			
			return exception;
		}

		@Override
		protected void onPostExecute(SobrioException result) 
		{
			if(m_listener != null)
			{
				m_listener.ReportDriverComplete(m_report, m_ride, result);
			}
		}
		
	}
	
	public static class RidePaymentInfoHolder extends SobrioMarshallableObject
	{
		static final String PAY_CARD = "card_id";	
		static final String PAY_TIP = "tip";
		
		private final CreditCard m_cachedCard;
		
		public RidePaymentInfoHolder(CreditCard card, int tip)
		{
			// Only the card's object id goes into the payload. The card object is kept for the
			// caller and must not be null.
			putFieldName(PAY_CARD, card.GetObjectId());
			putFieldName(PAY_TIP, tip);
			m_cachedCard = card;
		}

		public CreditCard GetCachedObject()
		{
			return m_cachedCard;
		}
		
		public String GetCardId()
		{
			return getStringField(PAY_CARD);
		}
		
		public int GetTip()
		{
			return getIntField(PAY_TIP);
		}
		
		/**
		 * Checks the local cached data to determine if it holds the card and tip fields.
		 */
		@Override
		public boolean HasCompleteData()
		{
			return validatePaymentInfo(GetInternalData());
		}

		static boolean validatePaymentInfo(JSONObject payData)
		{
			// Checks that both keys are present; their values are not checked.
			return (payData != null && payData.has(PAY_CARD) && payData.has(PAY_TIP));
		}
	}
}
