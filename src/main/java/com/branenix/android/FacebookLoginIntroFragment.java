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

	private final int m_imageId;

	public FacebookLoginIntroFragment(int imageId) {
		m_imageId = imageId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = (ImageView) inflater.inflate(R.layout.fragment_facebook_login_intro, container, false);
		image.setImageResource(m_imageId);
		return image;
	}
}
