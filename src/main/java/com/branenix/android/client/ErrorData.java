/*
 * Turns a server error response into an error code, a user-facing message and an optional inner
 * JSON object. These are copied into fields both when built from JSON and whenever SetInternalData
 * runs. The getters read only those fields.
 */
package com.branenix.android.client;

import org.json.JSONObject;

public class ErrorData extends SobrioMarshallableObject
{

    public static final int CODE_UNKNOWN = -1;

    public static final int CODE_OUTDATED = 9001;

    public static final int CODE_FACEBOOKAUTHFAILED = 2001;

    public static final int CODE_EMAILNOTVERIFIED = 2002;

    public static final int CODE_NOGROUPSELECTED = 2003;

    public static final int CODE_DRIVERNOTVERIFIED = 2004;

    public static final int CODE_APIKEYWRONG = 2005;

    static final String ERROR_STATUS = "status";

    static final String ERROR_FRIENDLY = "error";

    static final String ERROR_INNER = "errorObject";

    ErrorData()
    {
    }

    /**
     * Calls setInternal directly so the fields are filled as soon as this constructor returns.
     */
    ErrorData(JSONObject data)
    {
        super(data);
        setInternal(data);
    }

    @Override
    public boolean HasCompleteData()
    {
        return validateErrorData(this.GetInternalData());
    }

    /**
     * These defaults last only until setInternal runs. After that, a missing "error" key gives an
     * empty message rather than this text.
     */
    private int m_errorCode = CODE_UNKNOWN;
    private String m_friendlyMessage = "There was an error communicating with the Sobrio Database";
    private JSONObject m_innerError;

    public int GetErrorCode()
    {
        return m_errorCode;
    }

    public String GetFriendlyMessage()
    {
        return m_friendlyMessage;
    }

    public JSONObject GetInnerError()
    {
        return m_innerError;
    }

    @Override
    protected void SetInternalData(JSONObject data)
    {
        setInternal(data);
    }

    private void setInternal(JSONObject data)
    {
        // For example, {"status":2002} gives 2002, which equals CODE_EMAILNOTVERIFIED. With no
        // status, the code is CODE_UNKNOWN.
        m_errorCode = data.optInt(ERROR_STATUS, CODE_UNKNOWN);
        m_friendlyMessage = data.optString(ERROR_FRIENDLY, "");
        m_innerError = data.optJSONObject(ERROR_INNER);
    }

    static boolean validateErrorData(JSONObject data)
    {
        // isNull is true for an absent key as well as a JSON null, so both keys must hold real
        // values.
        return data != null && !data.isNull(ERROR_FRIENDLY) && !data.isNull(ERROR_STATUS);
    }

}
