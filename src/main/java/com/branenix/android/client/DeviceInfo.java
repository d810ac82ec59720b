/*
 * Describes the client device for the server: hardware name, friendly name, OS version, app
 * version and a fixed device type. CreateDeviceInfo writes these into the object returned by
 * GetInternalData, and the synchronized getters read them back with optStringField. Completeness
 * only requires that internal data exists, so any instance with data counts as complete.
 */
package com.branenix.android.client;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends SobrioMarshallableObject
{
    static final String DEVICE_TYPE = "type";
    static final String DEVICE_HARDWARENAME = "hardwareName";
    static final String DEVICE_SOBRIOVERSION = "sobrioVersion";
    static final String DEVICE_OSVERSION = "osVersion";
    static final String DEVICE_FRIENDLYNAME = "friendlyName";

    static final String DEVICE_TYPE_ANDROID = "android";

    DeviceInfo()
    {
    }

    DeviceInfo(JSONObject data)
    {
        super(data);
    }

    public static final DeviceInfo CreateDeviceInfo(String hardwareName, String friendlyName, String osVersion, String sobrioVersion)
    {
        DeviceInfo retVal = new DeviceInfo();
        JSONObject data = retVal.GetInternalData();

        try
        {
            // The type is always set to "android", whatever the arguments are.
            data.put(DEVICE_TYPE, DEVICE_TYPE_ANDROID);
            data.put(DEVICE_HARDWARENAME, hardwareName);
            data.put(DEVICE_FRIENDLYNAME, friendlyName);
            data.put(DEVICE_OSVERSION, osVersion);
            data.put(DEVICE_SOBRIOVERSION, sobrioVersion);
        }
        catch (JSONException ex)
        {
        }
        return retVal;
    }

    @Override
    public boolean HasCompleteData()
    {
        return validateDeviceInfo(GetInternalData());
    }

    /**
     * Each getter reads its key on every call, so later changes to the JSON show up at once.
     */
    public synchronized String GetType()
    {
        return this.optStringField(DEVICE_TYPE);
    }

    public synchronized String GetHardwareName()
    {
        return this.optStringField(DEVICE_HARDWARENAME);
    }

    public synchronized String GetSobrioVersion()
    {
        return this.optStringField(DEVICE_SOBRIOVERSION);
    }

    public synchronized String GetFriendlyName()
    {
        return this.optStringField(DEVICE_FRIENDLYNAME);
    }

    public synchronized String GetOsVersion()
    {
        return this.optStringField(DEVICE_OSVERSION);
    }

    /**
     * No key is checked here. Only a null data object fails.
     */
    final static boolean validateDeviceInfo(JSONObject data)
    {
        return data != null;
    }

}
