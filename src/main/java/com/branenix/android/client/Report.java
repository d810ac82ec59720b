/*
 * Server record of a driver report with no fields of its own; HasCompleteData applies only the
 * base domain data check to its current data.
 */
package com.branenix.android.client;

import org.json.JSONObject;

/**
 * The server's record of a report on a driver.
 */
public class Report extends SobrioDomainObject
{
    Report()
    {
    }

    @Override
    public boolean HasCompleteData()
    {
        return validateReportData(this.GetInternalData());
    }

    static boolean validateReportData(JSONObject data)
    {
        return validateDomainData(data);
    }
}
