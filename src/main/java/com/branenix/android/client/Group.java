/*
 * Represents a group with its name, type, location, image, email domains, subdivisions and payment
 * settings. Scalar fields are read from the JSON on each call. SetInternalData parses the domains,
 * subdivisions and settings into cached objects, replacing each one only when its field is present
 * and non-null. The image bitmap is never loaded here: it stays null until a caller stores one
 * with SetFetchedImage. GetGroupsForEmail fetches and parses matching groups on a background task
 * and reports them to a listener on the main thread.
 */
package com.branenix.android.client;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends SobrioDomainObject
{

    static final String GROUP_NAME = "name";

    static final String GROUP_TYPE = "type";

    static final String GROUP_OWNER = "owener";

    static final String GROUP_DISPATCHERS = "dispatchers";

    static final String GROUP_ADMINS = "administrators";

    static final String GROUP_PASSWORD = "password";

    static final String GROUP_RIDERWHITELIST = "riderWhiteList";

    static final String GROUP_DRIVERWHITELIST = "driverWhiteList";

    static final String GROUP_RIDERBLACKLIST = "riderBlacklist";

    static final String GROUP_DRIVERBLACKLIST = "driverBlacklist";

    static final String GROUP_ACTIVERIDERS = "activeRiders";

    static final String GROUP_ACTIVEDRIVERS = "activeDrivers";

    static final String GROUP_DOMAINS = "domains";

    static final String GROUP_SUBDIVISIONS = "subdivisions";

    static final String GROUP_LOCATION = "location";

    static final String GROUP_IMAGEURL = "image";

    static final String GROUP_SETTINGS = "settings";

    Group()
    {

    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateGroupData(this.GetInternalData());
    }

    /**
     * Stays null until data with a non-null settings object has been loaded.
     */
    private GroupPaymentSettings m_cachedSettings = null;

    public GroupPaymentSettings GetPaymentSettings()
    {
        return m_cachedSettings;
    }

    public String GetName()
    {
        return this.getStringField(GROUP_NAME);
    }

    public GroupType GetType()
    {
        // The type is stored as an int and mapped through GroupType.fromInt.
        return GroupType.fromInt(this.getIntField(GROUP_TYPE));
    }

    private final List<String> m_cachedDomains = new ArrayList<String>();

    /**
     * Returns the cached list instance itself, which SetInternalData clears and refills while
     * holding the same lock. The list a caller holds therefore changes after later loads.
     */
    public List<String> GetDomains()
    {
        synchronized (m_cachedDomains)
        {
            return m_cachedDomains;
        }
    }

    private final List<Group> m_subdivisions = new ArrayList<Group>();

    /**
     * As with the domains, this returns the live cached list rather than a separate list.
     */
    public List<Group> GetSubdivisions()
    {
        synchronized (m_subdivisions)
        {
            return m_subdivisions;
        }
    }

    public LatLng GetLocation()
    {
        return optPointField(GROUP_LOCATION);
    }

    public String GetImageUrl()
    {
        return this.getStringField(GROUP_IMAGEURL);
    }

    private Bitmap m_cachedImage;

    public Bitmap GetFetchedImage()
    {
        return m_cachedImage;
    }

    public void SetFetchedImage(Bitmap image)
    {
        m_cachedImage = image;
    }

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        // The base fields load first, so the array and object lookups below read the new data.
        super.SetInternalData(data);

        if (hasNonNullField(data, GROUP_DOMAINS))
        {
            JSONArray domains = this.getJSONArrayField(GROUP_DOMAINS);
            // A null array leaves the earlier domains in place rather than clearing them.
            if (domains != null)
            {
                synchronized (m_cachedDomains)
                {
                    // The old entries are cleared first, so the list mirrors the new array. An
                    // element that getString rejects is skipped, leaving the list shorter than the
                    // array.
                    m_cachedDomains.clear();
                    for (int i = 0; i < domains.length(); i++)
                    {
                        try
                        {
                            String domain = domains.getString(i);
                            m_cachedDomains.add(domain);
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                }
            }
        }
        if (hasNonNullField(data, GROUP_SUBDIVISIONS))
        {
            JSONArray jsonSubs = this.getJSONArrayField(GROUP_SUBDIVISIONS);
            // Parsing happens outside the lock, so the lock is held only while the list contents
            // are swapped.
            List<Group> subs = parseJSONDomainObjectsArray(jsonSubs, Group.class, true);
            synchronized (m_subdivisions)
            {
                m_subdivisions.clear();
                m_subdivisions.addAll(subs);
            }
        }
        if (hasNonNullField(data, GROUP_SETTINGS))
        {
            JSONObject objData = this.getJSONObjectField(GROUP_SETTINGS);
            if (objData != null)
            {
                // Builds a fresh settings object on each load, so anyone holding the earlier
                // object keeps the old values.
                m_cachedSettings = new GroupPaymentSettings();
                m_cachedSettings.SetInternalData(objData);
            }
        }
    }

    static boolean validateGroupData(JSONObject data)
    {
        // Only the settings key has to exist. A JSON null there still passes, and in that case no
        // settings get cached.
        return validateDomainData(data) && data.has(GROUP_SETTINGS);
    }

    /**
     * Must be called from the main thread, because it starts an AsyncTask.
     */
    public static void GetGroupsForEmail(String emailAddress, IGetGroupsForEmailListener listener)
    {
        GetGroupsForEmailTask getGroups = new GetGroupsForEmailTask(listener);
        getGroups.execute(emailAddress);
    }

    private static class GetGroupsForEmailTask extends AsyncTask<String, Void, SobrioException>
    {
        private final IGetGroupsForEmailListener m_listener;
        private List<Group> m_groups;

        public GetGroupsForEmailTask(IGetGroupsForEmailListener listener)
        {
            m_listener = listener;
        }

        @Override
        protected SobrioException doInBackground(String... params)
        {
            String email = params[0];
            SobrioException exception = null;

            try
            {
                // Runs on a background thread. Any failure here, including while parsing, leaves
                // m_groups null.
                JSONArray data = SobrioDatabaseManager.GetInstance().GetGroupsForEmail(email);
                m_groups = parseJSONDomainObjectsArray(data, Group.class, true);
            }
            catch (SobrioException sobEx)
            {
                exception = sobEx;
            }
            catch (Exception ex)
            {
                exception = new SobrioClientException(ex);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(SobrioException exception)
        {
            // A null listener means the result is silently dropped. Otherwise it gets either the
            // groups with a null exception, or null groups with the error.
            if(m_listener != null){
                m_listener.GetGroupsForEmailComplete(m_groups, exception);
            }
            
        }

    }
}
