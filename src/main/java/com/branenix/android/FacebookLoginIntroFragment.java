/*
 * Shows one image resource as a page and keeps its id across re-creation. onSaveInstanceState
 * writes the constructor's id to the saved state, and onCreate reads it back before onCreateView
 * applies it to the image view.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the login intro slider, showing the raw image it is given.
 */
public class FacebookLoginIntroFragment extends Fragment {

	private int m_imageId;

	public FacebookLoginIntroFragment(int imageId) {
		m_imageId = imageId;
	}

	/**
	 * For the framework, which re-creates a page from saved state after a rotation or a restart;
	 * the image comes back in onCreate.
	 */
	public FacebookLoginIntroFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation there is no saved state, so the constructor's id stays. A re-created
		// page starts from the no-argument constructor with the field at 0 and depends on this
		// read.
		if (savedInstanceState != null) {
			m_imageId = savedInstanceState.getInt("imageId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("imageId", m_imageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = (ImageView) inflater.inflate(R.layout.fragment_facebook_login_intro, container, false);
		image.setImageResource(m_imageId);
		return image;
	}
}
