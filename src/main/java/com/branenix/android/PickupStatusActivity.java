/*
 * Opens an action-bar activity whose whole content is the blank layout, with no further behavior.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class PickupStatusActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
	}
}
