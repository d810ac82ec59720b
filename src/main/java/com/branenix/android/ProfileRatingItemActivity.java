/*
 * Opens an action-bar activity whose whole screen is the profile rating row layout, with no data
 * bound.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ProfileRatingItemActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_item_profile_rating);
	}
}
