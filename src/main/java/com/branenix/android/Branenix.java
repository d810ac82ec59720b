/*
 * Sets up the Sobrio database manager when the application process starts: first Initialize with
 * the API key and this context, then push setup through GetInstance.
 */
package com.branenix.android;

import android.app.Application;

import com.branenix.android.client.SobrioDatabaseManager;

public class Branenix extends Application {
    private static final String APIKEY = "YOUR_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        SobrioDatabaseManager.Initialize(APIKEY, this);
        SobrioDatabaseManager.GetInstance().InitializeForPush(this);
    }
}
