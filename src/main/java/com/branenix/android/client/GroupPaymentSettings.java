/*
 * Reads a group's two fee pairs from the object's JSON data; each pair is a fractional scalar and
 * a flat amount in cents. The four getters read their keys through the base class field readers.
 * HasCompleteData holds only when all four keys are present and non-null.
 */
package com.branenix.android.client;

import org.json.JSONObject;

/**
 * A group's fees on ride payments: each fee is a fraction of the amount plus a flat part in
 * cents.
 */
public class GroupPaymentSettings extends SobrioMarshallableObject
{
    static final String SETTINGS_SOBRIOFEESCALAR = "sobrioFeeScalar";

    static final String SETTINGS_SOBRIOFEEFLAT = "sobrioFeeFlat";

    static final String SETTINGS_BALANCEDFEESCALAR = "balancedFeeScalar";

    static final String SETTINGS_BALANCEDFEEFLAT = "balancedFeeFlat";

    GroupPaymentSettings()
    {
    }

    @Override
    public synchronized boolean HasCompleteData()
    {
        // The check runs against the current internal data on every call, so the answer follows
        // whatever data was last set on the object.
        return validateGroupPaymentSettingsData(this.GetInternalData());
    }

    public double GetSobrioFeeScalar()
    {
        // Each getter reads its key with the plain field readers rather than the opt ones, with no
        // default, so HasCompleteData is the check that all four keys exist.
        return this.getDoubleField(SETTINGS_SOBRIOFEESCALAR);
    }

    public int GetSobrioFeeFlat()
    {
        return this.getIntField(SETTINGS_SOBRIOFEEFLAT);
    }

    public double GetBalancedFeeScalar()
    {
        return this.getDoubleField(SETTINGS_BALANCEDFEESCALAR);
    }

    public int GetBalancedFeeFlat()
    {
        return this.getIntField(SETTINGS_BALANCEDFEEFLAT);
    }

    /**
     * All four fee fields are required and must not be null.
     */
    static boolean validateGroupPaymentSettingsData(JSONObject data)
    {
        return hasNonNullField(data, SETTINGS_SOBRIOFEESCALAR)
                && hasNonNullField(data, SETTINGS_SOBRIOFEEFLAT)
                && hasNonNullField(data, SETTINGS_BALANCEDFEESCALAR)
                && hasNonNullField(data, SETTINGS_BALANCEDFEEFLAT);
    }
}
