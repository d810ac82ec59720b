/*
 * Extends Rating with the rider who was rated. The rider is parsed into a cache after the base
 * rating fields load. Completeness needs both the base rating checks and a non-null rider field.
 */
package com.branenix.android.client;

import org.json.JSONObject;

public final class DriverRating extends Rating
{
    static final String DRIVERRATING_RIDER = "rider";

    DriverRating()
    {
    }
    
    public User GetRider()
    {
        synchronized (this)
        {
            return m_cachedRider;
        }
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateDriverRatingData(this.GetInternalData());
    }

    private User m_cachedRider;
    
    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        super.SetInternalData(data);
        
        // A missing or null rider leaves any earlier cached rider in place.
        if (hasNonNullField(data, DRIVERRATING_RIDER))
            m_cachedRider = this.getDomainObjectField(DRIVERRATING_RIDER, User.class);
    }

    static boolean validateDriverRatingData(JSONObject data)
    {
        return validateRatingData(data) 
                && hasNonNullField(data, DRIVERRATING_RIDER);
    }

}
