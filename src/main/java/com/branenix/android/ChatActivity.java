/*
 * Shows the rider's chat with the driver behind one ride offer. The offer's stored and pending
 * messages are copied into m_allMessages, which backs ChatAdapter. Sending adds a pending message
 * and hands it to the ride. Refreshing asks the ride to fetch messages. Both end in
 * refreshAdapter, which rebuilds the list from the offer, marks messages read and sorts them by
 * date. A local broadcast receiver is registered only between onResume and onPause, and refreshes
 * the chat on a rider new-chat push. onCreate goes on only in "rider" mode with a cached ride, its
 * rider and an active offer; otherwise the activity finishes.
 */
package com.branenix.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.ChatMessage;
import com.branenix.android.client.IGetMessagesAsRiderListener;
import com.branenix.android.client.ISendMessageToDriverListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatActivity extends SobrioActivity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
	
	private ChatAdapter m_adapter;
	private static final String TAG = "Sobrio Chat Activity";
	/**
	 * The adapter keeps this same list object, so it is only ever cleared and refilled in place,
	 * never reassigned; the adapter then sees changes after notifyDataSetChanged.
	 */
	private final List<ChatMessage> m_allMessages = new ArrayList<ChatMessage>();
	private User m_currentUser;
	private Ride m_ride;
	private RideOffer m_offer;
	private ListView m_chatMessagesLv;
	private RelativeLayout send;
	private EditText input;
	private ChatMessage.ChatRole m_userRole;
	private NotificationManager m_notificationManager;
	private String name;
	private Calendar c;
	private IntentFilter m_chatFilter;
	
	/**
	 * The filter also carries the driver action, but only the rider action is acted on here.
	 */
	private final BroadcastReceiver m_chatPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
	
			if (intent.getAction().contentEquals("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER")) {
				// The notification id defaults to -1 when absent, so only a real posted
				// notification is cancelled; the chat it points to is already on screen.
				int notId = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", -1);
				if (notId > 0) {
					m_notificationManager.cancel(notId);
				}
				
				String objectId = intent.getStringExtra("sobrio_objectId");
				if (objectId.contentEquals(m_offer.GetDriveSession().GetObjectId())) {
					
				}
				
				doRefreshAllChats();
				
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
	    // Home closes the screen and still passes the item on to the superclass.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.rlChatWindowInputSend:
			// Clearing the box fires afterTextChanged, which makes the send area unclickable again
			// until new text is typed.
			sendNewMessage(input.getText().toString());
			input.setText("");
			break;

		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// An empty box disables sending. The click listener is first attached here, once text
		// appears, so the send area does nothing before any typing.
		if(input.getText().toString().contentEquals("")){
			send.setClickable(false);
		} else {
			send.setClickable(true);
			send.setOnClickListener(this);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		
	}
	
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_window);
		
		m_chatFilter = new IntentFilter("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER");
		m_chatFilter.addAction("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_DRIVER");
	
		// Any mode other than "rider" closes the screen; only rider chats are set up.
		if (getIntent().getStringExtra("SobrioChatMode").contentEquals("rider")) {
			m_ride = Ride.GetCachedCurrentRide();
			m_currentUser = m_ride != null ? m_ride.GetRider() : null;
			m_offer = BaseRideActivity.s_chatActiveOffer;
			m_userRole = ChatMessage.ChatRole.Rider;
			// finish() does not stop onCreate, so the rest of this method guards on isFinishing().
			if (m_offer == null || m_ride == null || m_currentUser == null) {
				finish();
			}
		} else {
			finish();
		}
		
		m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Skipped when finishing, since m_offer may be null then. The first fill puts stored
		// messages before pending ones and is not sorted yet.
		if(!this.isFinishing()){
			m_allMessages.clear();
			m_allMessages.addAll(m_offer.GetChatMessages());
			m_allMessages.addAll(m_offer.GetPendingMessages());
			
			m_adapter = new ChatAdapter(m_allMessages);
			if (m_userRole == ChatMessage.ChatRole.Rider) {
				// Opening the chat counts as reading the offer's messages for this role.
				m_offer.MarkRiderMessagesRead();
			} else if (m_userRole == ChatMessage.ChatRole.Driver) {
				m_offer.MarkDriverMessagesRead();
			}
			
			
	
			// Setup views.
			m_chatMessagesLv = (ListView)findViewById(R.id.lvCWChatItems);
			m_chatMessagesLv.setAdapter(m_adapter);
		}	
		
		send = (RelativeLayout) findViewById(R.id.rlChatWindowInputSend);
		send.requestFocus();
		
		input = (EditText) findViewById(R.id.etCWInputBox);
		input.addTextChangedListener(this);
		input.setOnFocusChangeListener(this);
		
		setupActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		CheckNetwork();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While registered, pushes refresh the list only while the screen is in the foreground;
		// onPause unregisters the receiver.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(m_chatPushReceiver, m_chatFilter);
		// getIntent() returns the starting intent, so a true flag triggers a fetch on every
		// resume, not just the first.
		boolean refresh = getIntent().getBooleanExtra("RefreshChats", false);
		if(refresh){
			doRefreshAllChats();
		}
	}
	
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(m_chatPushReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// m_offer is null-checked because the activity may have finished early in onCreate.
		if (m_userRole == ChatMessage.ChatRole.Rider && m_offer != null) {
			m_offer.MarkRiderMessagesRead();
		} else if (m_userRole == ChatMessage.ChatRole.Driver && m_offer != null) {
			m_offer.MarkDriverMessagesRead();
		}
		
		super.onStop();
	}

	/**
	 * Serves both first sends and retries. Whether it succeeds or fails, the callback rebuilds the
	 * list from the offer; errors are logged and reported, not shown to the user.
	 */
	protected void resendMessage(RideOffer.PendingChatMessage message) {
		m_ride.SendMessageToDriver(m_offer, message, new ISendMessageToDriverListener() {
			@Override
			public void SendMessageToDriverComplete(RideOffer offer, Ride ride, SobrioException e) {
				if (e != null) {
					Log.e(TAG, "Error sending chat to driver.", e);
					SobrioDatabaseManager.GetInstance().SendErrorReport(e.SetTag("chat activity send message"));
				}
				refreshAdapter();
			}
		});
		// Redraws at once so the pending message shows before the send completes.
		m_adapter.notifyDataSetChanged();
	} 
	
	/**
	 * Bound to a failed pending message; a tap opens ResendChatDialog for that message.
	 */
	public class ChatFailedOnClickListener implements View.OnClickListener {
		RideOffer.PendingChatMessage message;
		
		public ChatFailedOnClickListener(RideOffer.PendingChatMessage message) {
			this.message = message;
		}
		
		@Override
		public void onClick(View v) {
			ResendChatDialog resendChat = new ResendChatDialog(message);
			resendChat.show(fm, "resendChat");
		}
		
	}
	/**
	 * Uses two row layouts: a send layout for the user's own role and a receive layout for the
	 * other role. getViewTypeCount and getItemViewType make the list recycle a row only into the
	 * same layout, so the sending and failed views exist whenever the role matches.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatMessage> {
		private final SimpleDateFormat m_formatter;

		public ChatAdapter(final List<ChatMessage> chatMessages) {
			super(ChatActivity.this, R.layout.list_item_chat_send, chatMessages);
			m_formatter = new SimpleDateFormat("h:mm a");
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View itemView = convertView;
			final ChatMessage chat = getItem(position);
			final ViewHolder holder;

			// Reuse ViewHolder.
			if (itemView == null) {
				holder = new ViewHolder();
				if (chat.GetRole() == m_userRole) {
					itemView = getLayoutInflater().inflate(R.layout.list_item_chat_send, parent, false);
					holder.sending = (ProgressBar) itemView.findViewById(R.id.pbChatSending);
					holder.failed = (ImageView) itemView.findViewById(R.id.ivChatFailed);
				} else {
					itemView = getLayoutInflater().inflate(R.layout.list_item_chat_receive, parent, false);
					holder.profilePic = (ImageView)itemView.findViewById(R.id.ivCProfilePic);
				}

				holder.time = (TextView)itemView.findViewById(R.id.tvCTime);
				holder.message = (TextView)itemView.findViewById(R.id.tvCMessage);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder)itemView.getTag();
			}
			
			// Rows are recycled, so state left by the previous message is reset first.
			if (chat.GetRole() == m_userRole) {
				holder.sending.setVisibility(View.GONE);
				holder.failed.setVisibility(View.GONE);
				holder.time.setVisibility(View.VISIBLE);
			}

			// Pending rows show a spinner while sending, or a tappable retry icon when failed;
			// otherwise they show the time. This relies on pending messages having the user's
			// role, since only the send layout has these views.
			if (chat instanceof RideOffer.PendingChatMessage) {
				RideOffer.PendingChatMessage pChat = (RideOffer.PendingChatMessage) chat;
				if (pChat.GetSending()) {
					holder.sending.setVisibility(View.VISIBLE);
					holder.time.setVisibility(View.GONE);
					holder.failed.setVisibility(View.GONE);
				} else if (pChat.GetFailed()) {
					holder.failed.setVisibility(View.VISIBLE);
					holder.failed.setOnClickListener(new ChatFailedOnClickListener(pChat));
					holder.time.setVisibility(View.GONE);
					holder.sending.setVisibility(View.GONE);
				} else {
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText(m_formatter.format(chat.GetDate()));
					holder.sending.setVisibility(View.GONE);
					holder.failed.setVisibility(View.GONE);
				}
			}

			// Setup Views.
			if (chat.GetRole() != m_userRole) {
				User user = chat.GetUser();
				if(user!= null){
					if(user.GetCachedProfilePicture() != null){
						if(holder.profilePic != null){
							holder.profilePic.setImageBitmap(user.GetCachedProfilePicture());
						}
					} 
				} 

			}
			
			// The "h:mm a" pattern gives times such as "3:05 PM".
			holder.time.setText(m_formatter.format(chat.GetDate()));
			holder.message.setText(chat.GetMessage());
			return itemView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(final int position) {
			final ChatMessage chat = getItem(position);
			// 0 is the user's own messages, 1 is everyone else's.
			return (chat.GetRole() ==  m_userRole) ? 0 : 1;
		}
	}
	
	public static class ViewHolder {
		TextView time;
		TextView message;
		ProgressBar sending;
		ImageView profilePic;
		ImageView failed;
	}

	@Override
	String getTag() {
		return TAG;	}
	
	/**
	 * Fetches messages for the offer as the rider. On failure it logs, shows a toast and sends a
	 * report, and then still rebuilds the list from whatever the offer holds.
	 */
	private void doRefreshAllChats() {
		m_ride.GetMessagesAsRider(m_offer, new IGetMessagesAsRiderListener() {

			@Override
			public void GetMessagesAsRiderComplete(RideOffer offer,
					Ride ride, SobrioException e) {

				if (e != null) {
					Log.e(TAG, "Error refreshing chats.", e);
					Toast.makeText(getApplicationContext(), "Error refreshing chats.",
							Toast.LENGTH_SHORT).show();
					SobrioDatabaseManager.GetInstance().SendErrorReport(e.SetTag("getting chats on chat activity"));
				}
				
				refreshAdapter();
					
			}
				
			
		});
		m_adapter.notifyDataSetChanged();
	}
	
	private void sendNewMessage(String message){
		// Stamped with the current time and the user's private name, so the date sort in
		// refreshAdapter puts it last.
		RideOffer.PendingChatMessage newChat = new RideOffer.PendingChatMessage(m_currentUser.GetPrivateName(), message, m_userRole, Calendar.getInstance().getTime());
		m_allMessages.add(newChat);
		resendMessage(newChat);
	}
	
	/**
	 * Collections.sort is stable, so messages with equal dates keep the stored-before-pending
	 * order from the two addAll calls.
	 */
	private void refreshAdapter(){
		m_allMessages.clear();
		m_allMessages.addAll(m_offer.GetChatMessages());
		m_allMessages.addAll(m_offer.GetPendingMessages());
		if (m_userRole == ChatMessage.ChatRole.Rider) {
			m_offer.MarkRiderMessagesRead();
		} else if (m_userRole == ChatMessage.ChatRole.Driver) {
			m_offer.MarkDriverMessagesRead();
		}
		
		Collections.sort(m_allMessages, new Comparator<ChatMessage>() {
			@Override
			public int compare(ChatMessage lhs, ChatMessage rhs) {
				return lhs.GetDate().compareTo(rhs.GetDate());
			}
		});
		
		m_adapter.notifyDataSetChanged();
	}
	
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Without a name, the title falls back to plain "Chat".
		if (name != null) {
			actionBar.setTitle("Chat with " + name);
		} else {
			actionBar.setTitle("Chat");
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The box grows to at least four lines on focus; losing focus leaves it that way.
		if (hasFocus) {
			input.setMinLines(4);
		}
	}


}
