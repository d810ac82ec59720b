/*
 * Wraps one offer's JSON data and keeps three derived parts beside it: the parsed drive session,
 * the confirmed chat messages and the pending messages. SetInternalData updates the first two from
 * whatever keys new data carries. setChatObjectData feeds it only the chat keys, so a chat refresh
 * leaves the driver, price and pickup time alone. Package code adds and removes pending messages
 * through addPendingMessage and removePendingMessage. Each list has its own lock, the JSON fields
 * use the object's lock, and the two lock objects serialise the fetch and send tasks.
 */
package com.branenix.android.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One driver's offer on a ride, with the chat between the rider and that driver. It is an entry of
 * the ride's offers or its accepted driver, so it has no object id of its own.
 */
public class RideOffer extends SobrioMarshallableObject
{
    static final String OFFER_DRIVER = "driver";

    static final String OFFER_PRICE = "price";

    static final String OFFER_PICKUPTIME = "pickupTime";

    static final String OFFER_MESSAGES = "messages";

    static final String OFFER_RIDERUNREAD = "riderUnread";

    static final String OFFER_DRIVERUNREAD = "driverUnread";

    /**
     * A message the rider wrote that the server has not confirmed yet.
     */
    public static class PendingChatMessage extends ChatMessage
    {
        /**
         * Both flags start false and are changed only through the package-private setters, while
         * the public getters let the screen show the message's state.
         */
        private boolean m_sending = false;
        private boolean m_failed = false;

        public PendingChatMessage(String name, String message, ChatRole chatRole, Date date)
        {
            super(name, message, chatRole, date);
        }

        public boolean GetSending()
        {
            return m_sending;
        }

        void SetSending(boolean sending)
        {
            m_sending = sending;
        }

        public boolean GetFailed()
        {
            return m_failed;
        }

        void SetFailed(boolean failed)
        {
            m_failed = failed;
        }
    }

    /**
     * Taken by the tasks that fetch and send this offer's messages.
     */
    final Object getMessageLock = new Object();
    final Object sendMessageLock = new Object();

    /**
     * Set only in SetInternalData from the driver key, and kept when later data, such as chat
     * data, lacks that key.
     */
    private DriveSession m_cachedDriveSession;
    private final List<ChatMessage> m_cachedMessages = new ArrayList<ChatMessage>();
    /**
     * Messages not yet confirmed; a message stays here after a failed attempt so the same object
     * can be resent.
     */
    private final List<PendingChatMessage> m_pendingMessages = new ArrayList<PendingChatMessage>();

    RideOffer()
    {
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateRideOfferData(this.GetInternalData());
    }

    public DriveSession GetDriveSession()
    {
        return m_cachedDriveSession;
    }

    public User GetDriverUser()
    {
        // Reads through the cached drive session, so data with a driver key must have been set
        // first.
        return m_cachedDriveSession.GetUser();
    }

    /**
     * The price in cents for each passenger.
     */
    public int GetPrice()
    {
        return this.getIntField(OFFER_PRICE);
    }

    public Date GetPickupTime()
    {
        return this.getDateField(OFFER_PICKUPTIME);
    }

    public int GetRiderUnreadCount()
    {
        // A missing unread count reads as 0, so an offer whose data has no count shows no unread
        // messages.
        return this.optIntField(OFFER_RIDERUNREAD, 0);
    }

    /**
     * This returns the live list of confirmed messages, refilled in place by SetInternalData.
     */
    public List<ChatMessage> GetChatMessages()
    {
        synchronized (m_cachedMessages)
        {
            return m_cachedMessages;
        }
    }

    public List<PendingChatMessage> GetPendingMessages()
    {
        synchronized (m_pendingMessages)
        {
            return m_pendingMessages;
        }
    }

    /**
     * Read marks are kept on this device only.
     */
    public synchronized void MarkRiderMessagesRead()
    {
        // Only the local field changes; the next chat data that carries a rider unread count
        // replaces this 0.
        this.putFieldName(OFFER_RIDERUNREAD, 0);
    }

    public synchronized void MarkDriverMessagesRead()
    {
        this.putFieldName(OFFER_DRIVERUNREAD, 0);
    }

    /**
     * A resent message is still in the list from its failed attempt, so it is not added twice.
     */
    void addPendingMessage(PendingChatMessage message)
    {
        synchronized (m_pendingMessages)
        {
            // Membership is checked with contains, so a message equal to one already listed is not
            // added a second time.
            if (!m_pendingMessages.contains(message))
                m_pendingMessages.add(message);
        }
    }

    void removePendingMessage(PendingChatMessage message)
    {
        synchronized (m_pendingMessages)
        {
            m_pendingMessages.remove(message);
        }
    }

    /**
     * Takes only the messages and unread counts from the server's chat answer, so the rest of the
     * offer keeps its data.
     */
    void setChatObjectData(JSONObject chatData) throws SobrioClientException
    {
        JSONObject data = new JSONObject();
        try
        {
            // putOpt skips null values, so a key missing from chatData stays out of data, and
            // SetInternalData then keeps the earlier messages.
            data.putOpt(OFFER_MESSAGES, chatData.opt(OFFER_MESSAGES));
            data.putOpt(OFFER_RIDERUNREAD, chatData.opt(OFFER_RIDERUNREAD));
            data.putOpt(OFFER_DRIVERUNREAD, chatData.opt(OFFER_DRIVERUNREAD));
        }
        catch (JSONException e)
        {
            // putOpt throws JSONException for values it rejects, such as a non-finite number, and
            // that is reported as a schema error for this offer.
            throw new SobrioSchemaException(chatData, this);
        }
        SetInternalData(data);
    }

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        // The base data is stored first. Each cached part is replaced only when its key holds a
        // non-null value, so a missing key keeps the earlier contents.
        super.SetInternalData(data);

        // The drive session is parsed into a domain object once per data change, not on each
        // GetDriveSession call.
        if (hasNonNullField(data, OFFER_DRIVER))
            m_cachedDriveSession = this.getDomainObjectField(OFFER_DRIVER, DriveSession.class);
        if (hasNonNullField(data, OFFER_MESSAGES))
        {
            List<ChatMessage> messages = SobrioDomainObject.parseJSONDomainObjectsArray(
                    this.getJSONArrayField(OFFER_MESSAGES), ChatMessage.class, true);
            // Parsing is done before the lock is taken, so the lock is held only while the list
            // contents are swapped.
            synchronized (m_cachedMessages)
            {
                m_cachedMessages.clear();
                m_cachedMessages.addAll(messages);
            }
        }
    }

    /**
     * The drive session is required and must not be null.
     */
    static boolean validateRideOfferData(JSONObject data)
    {
        // This does not call validateDomainData, since an offer carries no object id of its own;
        // null data is rejected directly instead.
        return data != null && hasNonNullField(data, OFFER_DRIVER);
    }
}
