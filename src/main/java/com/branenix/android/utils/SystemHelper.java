/*
 * Static helpers that return the current Unix time in seconds and look up a package's version name
 * through PackageManager.
 */
package com.branenix.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class SystemHelper
{
	private static final String	TAG	= "SystemHelper";

	public static long GetUTCTime()
	{
		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		// Epoch milliseconds are the same in every time zone, and integer division drops the
		// fraction, so 1500 ms becomes 1.
		long unixTime = calendar.getTimeInMillis() / 1000;
		return unixTime;
	}

	public static String GetPackageVersion( PackageManager pManager, String pName )
	{
		try
		{
			PackageInfo pInfo = pManager.getPackageInfo( pName, 0 );
			return pInfo.versionName;
		}
		catch ( NameNotFoundException e )
		{
			Log.e( TAG, "Could not find package name.", e );
		}
		// Reached only after NameNotFoundException, which returns an empty string instead of
		// throwing.
		return "";
	}

	public static String GetPackageVersion( Context context )
	{
		String version = "";
		PackageManager pm = context.getPackageManager();
		try
		{
			// Queries a fixed package name rather than the context's own package, so the result is
			// empty whenever that package is not installed.
			PackageInfo pInfo = pm.getPackageInfo( "com.branenix.android", PackageManager.GET_META_DATA );
			version = pInfo.versionName;
		}
		catch ( NameNotFoundException e )
		{
			Log.e( TAG, "Could not find package name.", e );
		}
		return version;
	}
}
