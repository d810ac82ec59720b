/*
 * Adds a driver to the common rating. When internal data is set, a non-null "driver" field is
 * turned into a cached User, and the completeness check also requires that field. Reading the
 * cached driver and checking completeness both lock on the instance.
 */
package com.branenix.android.client;

import org.json.JSONObject;

public final class RiderRating extends Rating
{
    static final String RIDERRATING_DRIVER = "driver";

    RiderRating()
    {
    }

    public User GetDriver()
    {
        synchronized (this)
        {
            return m_cachedDriver;
        }
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        return validateRiderRatingData(this.GetInternalData());
    }

    private User m_cachedDriver;

    @Override
    protected void SetInternalData(JSONObject data) throws SobrioClientException
    {
        super.SetInternalData(data);

        // When new data has no driver, the previously cached driver is kept, not cleared.
        if (hasNonNullField(data, RIDERRATING_DRIVER))
            m_cachedDriver = this.getDomainObjectField(RIDERRATING_DRIVER, User.class);
    }

    /**
     * This adds a required, non-null driver to the common rating checks.
     */
    static boolean validateRiderRatingData(JSONObject data)
    {
        return validateRatingData(data)
                && hasNonNullField(data, RIDERRATING_DRIVER);
    }

}
