/*
 * Shared Intent extra keys, the two chat-mode values, and activity result codes, kept in one place
 * so that sender and receiver use identical strings and numbers.
 */
package com.branenix.android.utils;

import android.app.Activity;

public final class UniqueIds
{
	// Intent Ids
	public static final String	INTENT_SHOWALERT				= "ShowAlert";
	public static final String	INTENT_ALERTTITLE				= "ShowAlertTitle";
	public static final String	INTENT_ALERTMESSAGE				= "ShowAlertMessage";
	public static final String	INTENT_RIDEID					= "SobrioRideId";
	public static final String	INTENT_DRIVESESSIONID			= "SobrioDriveSessionId";
	public static final String	INTENT_CHATMODE					= "SobrioChatMode";
	public static final String	INTENT_REFRESHCHATS				= "RefreshChats";
	public static final String	INTENT_REFRESH					= "RefreshOnStart";
	public static final String	INTENT_REFRESH_USER				= "RefreshUser";
	public static final String	INTENT_SHOWFULLPROFILEDETAILS	= "ShowFullProfileDetails";

	// Intent Values
	public static final String	EXTRAVAL_CHATMODE_RIDER		= "rider";
	public static final String	EXTRAVAL_CHATMODE_DRIVER	= "driver";

	/**
	 * These alias the platform codes so callers can compare every result against one class.
	 */
	public static final int		RESULT_OK				= Activity.RESULT_OK;
	public static final int		RESULT_CANCELED			= Activity.RESULT_CANCELED;
	/**
	 * Custom codes start at RESULT_FIRST_USER so they cannot collide with OK or CANCELED.
	 * RESULT_BACK takes the next value after RESULT_ERROR.
	 */
	public static final int		RESULT_ERROR			= Activity.RESULT_FIRST_USER;
	public static final int		RESULT_BACK				= Activity.RESULT_FIRST_USER + 1;
}
