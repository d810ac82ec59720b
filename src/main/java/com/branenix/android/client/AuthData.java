/*
 * Holds a user's login credentials as a JSON-backed object, built either from raw JSON or from a
 * login type, access token, id and expiry date. The constructors store each value under its key
 * constant through putFieldName, and the getters read the same keys back. Validity needs all four
 * keys present, an expiry later than the device clock and a non-empty token. The login type
 * travels as lowercase text, so AuthType's toString and fromString must keep matching strings.
 */
package com.branenix.android.client;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AuthData extends SobrioMarshallableObject
{
    /**
     * Any text other than "sobrio" or "facebook" reads back as Unknown, including Unknown's own
     * "unknown". A null string passed to fromString throws NullPointerException.
     */
    public static enum AuthType
    {
        Sobrio(0),
        Facebook(1),
        Unknown(Integer.MAX_VALUE);

        private final int m_val;

        private AuthType(int val)
        {
            m_val = val;
        }

        public int val()
        {
            return m_val;
        }

        @Override
        public String toString()
        {
            String s = "unknown";

            switch (m_val)
            {
            case 0:
                s = "sobrio";
                break;
            case 1:
                s = "facebook";
                break;
            }

            return s;
        }

        public static AuthType fromString(String s)
        {
            return (s.contentEquals("sobrio") ? Sobrio : s.contentEquals("facebook") ? Facebook : Unknown);
        }
    }

    static final String AUTH_TYPE = "authType";

    static final String AUTH_ACCESSTOKEN = "access_token";

    static final String AUTH_EXPIRATIONDATE = "expiration_date";

    static final String AUTH_ID = "id";

    protected AuthData(JSONObject authData)
    {
        super(authData);
    }

    /**
     * The type is written as its text, so AuthType.Facebook is stored as "facebook" and read back
     * by GetAuthType through fromString.
     */
    protected AuthData(AuthData.AuthType type, String accessToken, String id, Date expirationDate)
    {
        this.putFieldName(AUTH_TYPE, type.toString());
        this.putFieldName(AUTH_ACCESSTOKEN, accessToken);
        this.putFieldName(AUTH_EXPIRATIONDATE, expirationDate);
        this.putFieldName(AUTH_ID, id);
    }

    public static AuthData CreateFromFacebookData(Session fbSession, GraphUser fbUser)
    {
        return new AuthData(AuthType.Facebook, fbSession.getAccessToken(), fbUser.getId(), fbSession.getExpirationDate());
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateAuthDataData(this.GetInternalData());
    }

    public AuthData.AuthType GetAuthType()
    {
        return AuthData.AuthType.fromString(this.getStringField(AUTH_TYPE));
    }

    public String GetAuthId()
    {
        return this.optStringField(AUTH_ID, "");
    }

    public Date GetExpiration()
    {
        return this.getDateField(AUTH_EXPIRATIONDATE);
    }

    public String GetAccessToken()
    {
        return this.getStringField(AUTH_ACCESSTOKEN);
    }

    /**
     * HasCompleteData is checked first, and the && short-circuits, so GetExpiration and
     * GetAccessToken only run once all keys exist. For example, an expiry one hour in the past
     * gives false whatever the token holds.
     */
    public synchronized boolean IsValidAuthentication()
    {
        return HasCompleteData() && GetExpiration().after(Calendar.getInstance().getTime())
                && !GetAccessToken().isEmpty();
    }

    static boolean validateAuthDataData(JSONObject data)
    {
        // has() only tests that a key exists, so a key holding a JSON null still passes.
        return data != null && data.has(AUTH_ACCESSTOKEN) && data.has(AUTH_EXPIRATIONDATE) && data.has(AUTH_TYPE) && data.has(AUTH_ID);
    }

}
