// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain placeholder
// (no map tiles) and whose getMap() gives the fragment's one GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap m_map = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(getActivity());
		placeholder.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		return placeholder;
	}

	public final GoogleMap getMap() {
		// Never null here, while the library's fragment returns null before its view is ready.
		return m_map;
	}
}
