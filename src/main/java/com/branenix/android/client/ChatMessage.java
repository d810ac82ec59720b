/*
 * Represents one chat line with a sender name, text, role, user and date. It can be built straight
 * from values, which sets only the cached fields, or filled from server JSON through
 * SetInternalData, which copies those values out of the JSON. Every getter returns a cached field
 * and never reads the JSON itself. HasCompleteData, however, checks the JSON keys.
 */
package com.branenix.android.client;

import java.util.Date;

import org.json.JSONObject;

public class ChatMessage extends SobrioDomainObject
{
    /**
     * Roles are exchanged as "driver" and "rider". Any other text, including Unspecified's own
     * "Unspecified", maps back to Unspecified.
     */
    public static enum ChatRole
    {
        Unspecified(-1),
        Driver(0),
        Rider(1);

        private final int m_val;

        private ChatRole(int val)
        {
            m_val = val;
        }

        @Override
        public String toString()
        {
            String s = "Unspecified";

            switch (m_val)
            {
            case 0:
                s = "driver";
                break;
            case 1:
                s = "rider";
                break;
            }

            return s;
        }

        public static ChatRole fromString(String s)
        {
            return (s.contentEquals("rider") ? Rider : s.contentEquals("driver") ? Driver : Unspecified);
        }
    }

    static final String CHATMESSAGE_NAME = "name";

    static final String CHATMESSAGE_ROLE = "role";

    static final String CHATMESSAGE_MESSAGE = "message";

    static final String CHATMESSAGE_USER = "user";

    ChatMessage()
    {
    }

    /**
     * Writes nothing through putFieldName, so the JSON-based HasCompleteData does not see these
     * values.
     */
    protected ChatMessage(String name, String message, ChatRole chatRole, Date date)
    {
        m_name = name;
        m_message = message;
        m_role = chatRole;
        m_cachedDate = date;
    }

    @Override
    public boolean HasCompleteData()
    {
        return validateChatData(this.GetInternalData());
    }

    public User GetUser()
    {
        return m_cachedUser;
    }

    public Date GetDate()
    {
        return m_cachedDate;
    }
    
    public ChatRole GetRole()
    {
        return m_role;
    }
    
    public String GetName()
    {
        return m_name;
    }
    
    public String GetMessage()
    {
        return m_message;
    }
    

    private String m_name = "";
    private String m_message = "";
    private ChatRole m_role = ChatRole.Unspecified;
    private User m_cachedUser = null;
    private Date m_cachedDate;

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        super.SetInternalData(data);

        m_name = optStringField(CHATMESSAGE_NAME);
        m_message = optStringField(CHATMESSAGE_MESSAGE);
        String role = optStringField(CHATMESSAGE_ROLE);
        // A missing or unrecognised role string becomes Unspecified.
        m_role = ChatRole.fromString(role);

        // The user is replaced only when the field is present and non-null. Otherwise any earlier
        // cached user stays.
        if (hasNonNullField(data, CHATMESSAGE_USER))
            m_cachedUser = this.getDomainObjectField(CHATMESSAGE_USER, User.class);

        // Takes the base creation-date field, or null when it is absent, replacing any date given
        // to the value constructor.
        m_cachedDate = optDateField(OBJ_CREATEDAT, null);
    }

    static boolean validateChatData(JSONObject data)
    {
        // Role and date are not required. Name, message and user must exist as keys, on top of the
        // base domain checks.
        return data.has(CHATMESSAGE_NAME) && data.has(CHATMESSAGE_MESSAGE) && data.has(CHATMESSAGE_USER)
                && validateDomainData(data);
    }
}
