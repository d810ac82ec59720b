/*
 * Models a driver's active session. Price, price type, radius and locations are read from the JSON
 * on every call. The driver user, car and group are parsed once in SetInternalData and cached, so
 * their getters return those objects without touching the JSON. A session counts as complete only
 * when it passes the base domain checks and carries a non-null driver.
 */
package com.branenix.android.client;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public final class DriveSession extends SobrioDomainObject
{
    static final String DRIVER_USER = "driver";

    static final String DRIVER_GROUP = "group";

    static final String DRIVER_BASELOCATION = "baseLoc";

    static final String DRIVER_CURRENTLOCATION = "currentLoc";

    static final String DRIVER_ACTIVE = "active";

    static final String DRIVER_PRICE = "price";

    static final String DRIVER_PRICETYPE = "priceType";

    static final String DRIVER_RADIUS = "radius";

    static final String DRIVER_CAR = "car";

    static final String DRIVER_PENDINGRIDES = "pending";

    static final String DRIVER_ACCEPTEDRIDES = "accepted";

    DriveSession()
    {
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateDriveSessionData(this.GetInternalData());
    }

    public User GetUser()
    {
        synchronized (this)
        {
            return m_cachedUser;
        }
    }

    public final int GetPrice()
    {
        return this.getIntField(DRIVER_PRICE);
    }

    /**
     * The price type is stored as an int. If fromInt throws, the checked SobrioClientException is
     * wrapped in a RuntimeException carrying a SobrioMarshallingException that names this object
     * and field.
     */
    public final PriceType GetPriceType()
    {
        try
        {
            return PriceType.fromInt(this.getIntField(DRIVER_PRICETYPE));
        }
        catch (SobrioClientException e)
        {
            throw new RuntimeException(new SobrioMarshallingException(this, DRIVER_PRICETYPE, e));
        }
    }

    public final double GetRadius()
    {
        return this.getDoubleField(DRIVER_RADIUS);
    }

    /**
     * Both locations use optPointField, so either may be missing from the data.
     */
    public final LatLng GetCurrentLoc()
    {
        return this.optPointField(DRIVER_CURRENTLOCATION);
    }

    public final LatLng GetBaseLoc()
    {
        return this.optPointField(DRIVER_BASELOCATION);
    }

    public final Car GetCar()
    {
        return m_cachedCar;
    }

    public final Group GetGroup()
    {
        synchronized (this)
        {
            return m_cachedGroup;
        }
    }

    private User m_cachedUser;

    private Car m_cachedCar;

    private Group m_cachedGroup;

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        // Base fields are loaded first, so the getDomainObjectField calls below read the new data.
        super.SetInternalData(data);

        // Each related object is replaced only when its field is present and non-null. A missing
        // field keeps the earlier cached object.
        if (hasNonNullField(data, DRIVER_USER))
            m_cachedUser = this.getDomainObjectField(DRIVER_USER, User.class);
        if (hasNonNullField(data, DRIVER_CAR))
            m_cachedCar = this.getDomainObjectField(DRIVER_CAR, Car.class);
        if (hasNonNullField(data, DRIVER_GROUP))
            m_cachedGroup = this.getDomainObjectField(DRIVER_GROUP, Group.class);
    }

    static boolean validateDriveSessionData(JSONObject data)
    {
        return validateDomainData(data) && hasNonNullField(data, DRIVER_USER);
    }

}
