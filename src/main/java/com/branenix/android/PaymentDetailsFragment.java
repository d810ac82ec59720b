/*
 * Shows the last card in the current user's cached card list and lets the user remove it. Each
 * resume reads the cached list and sets the card image, the text and whether the remove button is
 * visible. A click on the remove button shows the activity's loading dialog and asks the user to
 * delete the last card, with this fragment as the listener. The delete callback dismisses the
 * dialog, shows a toast and, on success, redraws from the cache. The host activity must be a
 * SobrioActivity, since both the click handler and the callback cast to it.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.CreditCard;
import com.branenix.android.client.IDeleteCreditCardListener;
import com.branenix.android.client.PaymentAccount;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.util.List;

public class PaymentDetailsFragment extends Fragment implements View.OnClickListener, IDeleteCreditCardListener {

	SobrioActivity sobrio;
	FragmentManager fm;
	boolean cardValid;
	boolean bankValid;
	
	ImageView cardDetails;
	ImageView bankDetails;
	ImageView removeCard;
	TextView cardNum;
	
	private User m_currentUser;
	/**
	 * Filled by updateCardsList; onClick reads its last entry, so a resume must have run before
	 * any click.
	 */
	private List<CreditCard> cards;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_payment_details, container, false);
		fm = getActivity().getSupportFragmentManager();

		cardDetails = (ImageView) view.findViewById(R.id.ivFPDCard);
		removeCard = (ImageView) view.findViewById(R.id.ivPayDetailsRemoveCard);
		removeCard.setOnClickListener(this);
		
		cardDetails.setImageResource(R.drawable.payment_details_card_none);

		cardNum = (TextView) view.findViewById(R.id.tvPaymentDetailsCardValue);
		
		m_currentUser = User.GetCurrentUser();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The inflater passed in is replaced by the activity's menu inflater before the menu is
		// inflated.
		inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.actionmenu_rider_setup, menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateCardsList();
	}
	
	private void updateCardsList() {
		// Reads only the cached list; nothing is fetched here, so the view is as current as the
		// cache.
		cards = m_currentUser.GetCachedCardsList();
		
		if (cards.isEmpty()) {
			cardDetails.setImageResource(R.drawable.payment_details_card_none);
			cardNum.setText("No card added");
			removeCard.setVisibility(View.GONE);
		}
		else {
			cardDetails.setImageResource(R.drawable.payment_details_card_valid);
			// The last entry is the one shown; with three cards the index is 2.
			String lastFour = cards.get(cards.size()-1).GetLastFour();
			cardNum.setText("Valid card ending in " + lastFour);
			removeCard.setVisibility(View.VISIBLE);
		}

	}

	@Override
	/**
	 * Handle button clicks.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ivPayDetailsRemoveCard:
			// Remove the credit card.
			((SobrioActivity)this.getActivity()).ShowLoadingDialog();
			// The remove button is visible only when updateCardsList found at least one card, so
			// this index is at least 0.
			CreditCard card = cards.get(cards.size()-1);
			User.GetCurrentUser().DeleteCreditCard(card, this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void DeleteCreditCardComplete(User user, PaymentAccount account,
			SobrioException e) {
		((SobrioActivity)this.getActivity()).DismissLoadingDialog();
		if (e != null) {
			Toast.makeText(this.getActivity(), "Could not remove credit card", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(this.getActivity(), "Card removed", Toast.LENGTH_SHORT).show();
			// Redraws from the user's cached list only after a successful delete; on error the
			// view is left as it was.
			updateCardsList();
		}
	}
}
