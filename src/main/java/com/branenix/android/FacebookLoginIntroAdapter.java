/*
 * Feeds the login screen's intro ViewPager with one FacebookLoginIntroFragment per raw image in
 * Images, in array order; getCount is the array length, four, so getItem positions 0 to 3 index it
 * directly.
 */
package com.branenix.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FacebookLoginIntroAdapter extends FragmentPagerAdapter {
	// Declare the number of ViewPager pages
    private int[] Images = new int[] {R.raw.intro_one, R.raw.intro_two, R.raw.intro_three, R.raw.intro_four};
    private int mCount = Images.length;
	
	public FacebookLoginIntroAdapter(FragmentManager mgr) {
		super(mgr);
	}

	@Override
	public int getCount() {

		return mCount;
	}

	@Override
	public Fragment getItem(int position) {
		
		return (new FacebookLoginIntroFragment(Images[position]));
	}

}
