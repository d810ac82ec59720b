/*
 * Shows a user's profile in a dialog: name, ride counts, picture, and a list of driver or rider
 * ratings with thumbs-up and thumbs-down counts. The user comes in through the constructor. When
 * its data is incomplete, the fields are filled from what is present, then an asynchronous refresh
 * fills them again and reapplies the selected tab. setFields builds fresh adapters, so
 * switchToDriver or switchToRider must run after it to attach one to the list. The
 * viewRiderRatings flag is shared by the two tab buttons and the refresh callback.
 */
package com.branenix.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.DriverRating;
import com.branenix.android.client.IRefreshObjectListener;
import com.branenix.android.client.Rating;
import com.branenix.android.client.RiderRating;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.util.List;

public class ProfileDialog extends DialogFragment {

	/**
	 * True while the rider tab is selected; it starts false, so the driver tab is the default.
	 */
	boolean viewRiderRatings = false;

	private final User m_user;
	private ListView pReviews;
	private Button dRatings;
	private Button rRatings;
	private TextView tvName;
	private TextView tvPRating;
	private TextView thumbsUp;
	private TextView thumbsDown;
	private TextView ridesGiven;
	private TextView ridesReceived;
	private TextView ridesCanceled;
	private ImageView ivProfilePic;

	private RatingAdapter<DriverRating> m_driverAdapter;
	private RatingAdapter<RiderRating> m_riderAdapter;

	/**
	 * The user is kept only in this field, not in the fragment's arguments, which is why a
	 * re-created copy has none.
	 */
	public ProfileDialog(User user) {
		m_user = user;
	}

	/**
	 * For the framework, which re-creates a shown dialog from saved state after a rotation or a
	 * restart. That copy has lost its user, so it closes itself in onCreate and builds no view.
	 */
	public ProfileDialog() {
		this(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A copy with no user builds no view.
		if (m_user == null) {
			return null;
		}
		View mainView = inflater.inflate(R.layout.dialog_profile, container);

		tvName = (TextView) mainView.findViewById(R.id.tvName);
		tvPRating = (TextView) mainView.findViewById(R.id.tvPRatingNumber);
		ivProfilePic = (ImageView) mainView.findViewById(R.id.ivProfile);
		dRatings = (Button) mainView.findViewById(R.id.bPDriverRatings);
		rRatings = (Button) mainView.findViewById(R.id.bPRiderRatings);
		pReviews = (ListView) mainView.findViewById(R.id.lvPReviews);
		thumbsUp = (TextView) mainView.findViewById(R.id.tvThumbUpStat);
		thumbsDown = (TextView) mainView.findViewById(R.id.tvThumbDownStat);
		ridesGiven = (TextView) mainView.findViewById(R.id.tvRidesGivenStat);
		ridesReceived = (TextView) mainView
				.findViewById(R.id.tvRidesReceivedStat);
		ridesCanceled = (TextView) mainView
				.findViewById(R.id.tvRidesCanceledStat);

		if (!m_user.HasCompleteData()) {
			Toast.makeText(getActivity(), "Refreshing user data...",
					Toast.LENGTH_LONG).show();
			// Fills the fields from partial data; no adapter is attached to the list until the
			// refresh succeeds or a tab is clicked.
			setFields();

			m_user.RefreshAsync(new IRefreshObjectListener() {

				@Override
				public void RefreshComplete(SobrioDomainObject object,
						SobrioException e) {
					// A dialog closed before the refresh ends has no screen left to fill.
					if (!isAdded()) {
						return;
					}
					if (e == null) {
						setFields();
						// The tab chosen while the refresh ran stays.
						if (viewRiderRatings) {
							switchToRider();
						} else {
							switchToDriver();
						}
					} else {
						Toast.makeText(getActivity(),
								"Error refreshing user data.",
								Toast.LENGTH_SHORT).show();
						// A failed refresh closes the whole dialog rather than leaving partial
						// data on screen.
						ProfileDialog.this.dismiss();
					}
				}
			});

		}
		else{
			setFields();
			switchToDriver();
		}

		dRatings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the tab that is already selected changes nothing.
				if (viewRiderRatings) {
					viewRiderRatings = false;
					switchToDriver();
					
					dRatings.setBackgroundResource(R.drawable.button_profile);
					// The unselected tab gets a color with zero alpha, so its background becomes
					// transparent.
					rRatings.setBackgroundColor(Color.parseColor("#00aaaaaa"));
				}
			}
		});

		rRatings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!viewRiderRatings) {
					viewRiderRatings = true;
					switchToRider();
					rRatings.setBackgroundResource(R.drawable.button_profile);
					dRatings.setBackgroundColor(Color.parseColor("#00aaaaaa"));
				}
			}
		});

		// Must be requested before the window's content is set, which happens after this view is
		// returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return mainView;
	}

	/**
	 * Sets the user's name, ride stats, profile picture and rating adapters.
	 */
	private void setFields() {
		// New adapters are built on every call, so the list must be given one again by a switch
		// method afterwards.
		m_driverAdapter = new RatingAdapter<DriverRating>(
				m_user.GetDriverRatings());
		m_riderAdapter = new RatingAdapter<RiderRating>(
				m_user.GetRiderRatings());

		tvName.setText(m_user.GetPrivateName());
		ridesGiven.setText(Integer.toString(m_user.GetRidesGiven()));
		ridesReceived.setText(Integer.toString(m_user.GetRidesReceived()));
		ridesCanceled.setText(Integer.toString(m_user.GetRidesCancelled()));

		// Apply profile picture to the UI.
		((SobrioActivity) getActivity()).ApplyFacebookProfilePictureSmall(
				m_user, ivProfilePic);
	}

	/**
	 * Load driver ratings into the listview and update the summary numbers.
	 */
	private void switchToDriver() {
		thumbsUp.setText(Integer.toString(m_user.GetDriverPositive()));
		thumbsDown.setText(Integer.toString(m_user.GetDriverNegative()));
		// The number shown is the total count of ratings, not an average; 7 up and 2 down shows 9.
		tvPRating.setText(Integer.toString(m_user.GetDriverNegative()
				+ m_user.GetDriverPositive()));
		pReviews.setAdapter(m_driverAdapter);
	}

	/**
	 * Load rider ratings into the listview and update the summary numbers.
	 */
	private void switchToRider() {
		thumbsUp.setText(Integer.toString(m_user.GetRiderPositive()));
		thumbsDown.setText(Integer.toString(m_user.GetRiderNegative()));
		tvPRating.setText(Integer.toString(m_user.GetRiderPositive()
				+ m_user.GetRiderNegative()));
		pReviews.setAdapter(m_riderAdapter);
	}

	/**
	 * ListAdapter that populates the listview with ratings.
	 * 
	 * @param <T>
	 *            type of rating
	 */
	class RatingAdapter<T extends Rating> extends ArrayAdapter<T> {

		private final List<T> m_source;

		public RatingAdapter(List<T> source) {
			// The same list goes to ArrayAdapter for the row count and is kept in m_source for
			// getView.
			super(getActivity(), R.layout.list_item_profile_rating, source);
			m_source = source;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuse the recycled row view if there is one
			View view = convertView;

			Rating rating = m_source.get(position);
			ViewHolder holder;
			// A row is inflated and its child views looked up only when no recycled row is given;
			// a recycled row carries its ViewHolder in its tag.
			if (view == null) {

				view = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_profile_rating, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.ivPRIcon);
				holder.name = (TextView) view.findViewById(R.id.tvPRName);
				holder.message = (TextView) view.findViewById(R.id.tvPRMessage);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(rating.GetName());
			holder.message.setText(rating.GetMessage());
			// Any value other than ThumbsDown shows the thumbs-up icon.
			if (rating.GetRatingValue() == Rating.RatingValue.ThumbsDown)
				holder.icon.setImageResource(R.drawable.thumbs_down_selected);
			else
				holder.icon.setImageResource(R.drawable.thumbs_up_selected);

			return view;
		}
	}

	/**
	 * Static so each holder carries no reference to the dialog; it caches one row's three child
	 * views.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView message;
	}
}
