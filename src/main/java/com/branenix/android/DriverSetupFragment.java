/*
 * Inflates the fixed driver setup layout as this fragment's view; it holds no state and adds no
 * behaviour beyond the layout.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Driver screen of the main menu, shown to authorised drivers.
 */
public class DriverSetupFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_driver_setup, container, false);
	}
}
