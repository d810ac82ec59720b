/*
 * Shows the signed-in user's profile as a sectioned list and lets each field be edited in a
 * dialog. onCreate copies the user's first name, last name, email and phone into fields.
 * populateSettings then builds a fixed list of header, profile and link rows, which
 * SettingsAdapter draws with one layout per row type. A tap on a profile row opens
 * editSettingsDialog, whose save button hands the text to updateSettings for checking. saveChanges
 * sets the value on the user, commits it asynchronously and, on success, refreshes the row and the
 * cached value. List positions and indexes are hard-coded, so they depend on the order in which
 * populateSettings adds rows.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.ICommitChangeListener;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SobrioActivity implements AdapterView.OnItemClickListener {
	/**
	 * User returned by User.GetCurrentUser in onCreate; saveChanges applies edits to it and
	 * commits them, and onResume checks that it is still valid.
	 */
	private User m_currentUser;
	
	ArrayAdapter<SettingsItems> adapter;
	
	Button save;
	EditText newValue;
	ListView settingsList;
	
	/**
	 * Backing list for the adapter, in the order populateSettings fixes; onItemClick and
	 * saveChanges address its profile rows by the numbers 1 to 4.
	 */
	private List<SettingsItems> settingsItems = new ArrayList<SettingsItems>();
	
	/**
	 * Pages opened in an external viewer through ACTION_VIEW: help from the options menu, about
	 * and terms from list positions 6 and 7.
	 */
	Uri urlHelp = Uri.parse("http://recovery-app.example/about/help#body");
	Uri urlAbout = Uri.parse("http://recovery-app.example/about/#body");
	Uri urlToS = Uri.parse("http://recovery-app.example/about/terms/#body");
	
	/**
	 * Key of the setting being edited, set by editSettingsDialog and read by its save button
	 * callback; with newValue it holds the state of the open dialog.
	 */
	String settingName;
	
	boolean mSettingsChanged = false;
	
	/**
	 * Last values known to be saved: they prefill the edit dialog and let updateSettings skip
	 * unchanged input. They change only after a successful commit.
	 */
	private String currentFirstName;
	private String currentLastName;
	private String currentEmail;
	private String currentPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// Configure the action bar
		setupActionBar();
		
		settingsList = (ListView) findViewById(R.id.lvSettingsList);
		
		// Get current user info
		m_currentUser = User.GetCurrentUser();
		
		currentFirstName = m_currentUser.GetFirstName();
		currentLastName = m_currentUser.GetLastName();
		currentEmail = m_currentUser.GetEmail();
		currentPhone = m_currentUser.GetPhone();
				
		// The adapter wraps settingsItems itself, so rows that populateSettings adds after this
		// point still appear when the list lays out.
		adapter = new SettingsAdapter();
		settingsList.setAdapter(adapter);
		settingsList.setOnItemClickListener(this);
		
		populateSettings();
	}
	
	
	private void setupActionBar() {
		actionBar.setTitle("Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionmenu_settings, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Adds eight rows in a fixed order: type 1 is a section header, type 2 a profile field showing
	 * its current value as subtext, and type 3 a link row. The resulting indexes are 0 profile
	 * header, 1 first name, 2 last name, 3 email, 4 phone, 5 about header, 6 about and 7 terms.
	 */
	private void populateSettings() {
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_profile_section_title), "" ,1));
		
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_first_name_title), currentFirstName, 2));
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_last_name_title), currentLastName ,2));
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_email_title), currentEmail, 2));
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_phone_title), currentPhone, 2));
		
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_about_section_title), "",1));
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_about_title),"", 3));
		settingsItems.add(new SettingsItems(getString(R.string.label_settings_tos_title),"", 3));
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_settings_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.action_settings_help:
			startActivity(new Intent(Intent.ACTION_VIEW, urlHelp));
			break;
		case R.id.action_settings_sign_out:
			Logout();
			break;
		default:
		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/* 
		 * Do a check to make sure the user is still valid. If they aren't,
		 * return them to the login stack.
		 */
		CheckUserValidity(m_currentUser);
		
	}
	
	/**
	 * Keeps a row's TextViews in its tag so a recycled row needs no findViewById; subText is
	 * filled only for profile rows.
	 */
	public static class ViewHolder {
		TextView mainText;
		TextView subText;
	}


	public class SettingsAdapter extends ArrayAdapter<SettingsItems> {
		/**
		 * Overwritten on every getView call, so it holds only the row being bound at that moment.
		 */
		SettingsItems currentSetting;

		public SettingsAdapter() {
			// The layout passed here is not used to build rows, because getView inflates one of
			// three layouts itself.
			super(SettingsActivity.this, R.layout.list_item_settings_profile, settingsItems);
		}

		/**
		 * Returning false makes the list ask about each position instead of treating every row as
		 * enabled.
		 */
		@Override
		public boolean areAllItemsEnabled()
	    {
	        return false;
	    }
			
		@Override
		public int getViewTypeCount() {
			return 3; 
		}
		 
		/**
		 * Maps row type 1 to view type 0, type 2 to 1 and anything else to 2, so a recycled view
		 * handed to getView was inflated for the same layout. For example, the email row has type
		 * 2 and gets view type 1.
		 */
		@Override
		public int getItemViewType(int position) {
			return (settingsItems.get(position).getType() == 1) 
					? 0 
					: (settingsItems.get(position).getType() == 2) ? 1 : 2;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
				ViewHolder holder;
				currentSetting = settingsItems.get(position);
				
				// Each branch reuses convertView only when one is given; getItemViewType ensures
				// that its tag holds a ViewHolder for the same layout.
				if(currentSetting.getType() == 1)
				{
					if (itemView == null) {
						holder = new ViewHolder();
						itemView = getLayoutInflater().inflate(R.layout.list_item_settings_header, parent, false);
						holder.mainText = (TextView) itemView.findViewById(R.id.tvSettingsSectionHeader);
						itemView.setTag(holder);
					}
					else {
						holder = (ViewHolder) itemView.getTag();
					}
					// Header rows are marked disabled; onItemClick also ignores their positions 0
					// and 5.
					itemView.setEnabled(false);
					itemView.setOnClickListener(null);
					holder.mainText.setText(currentSetting.getMainText());
				}
				else if(currentSetting.getType() == 2)
				{
					if (itemView == null) {
						holder = new ViewHolder();
						itemView = getLayoutInflater().inflate(R.layout.list_item_settings_profile, parent, false);
						holder.mainText = (TextView) itemView.findViewById(R.id.tvSettingsProfileTitle);
						holder.subText = (TextView) itemView.findViewById(R.id.tvSettingsProfileSummary);
						itemView.setTag(holder);
					}
					else {
						holder = (ViewHolder) itemView.getTag();
					}
					holder.mainText.setText(currentSetting.getMainText());
					holder.subText.setText(currentSetting.getSubText());
				}
				else
				{
					if (itemView == null) {
						holder = new ViewHolder();
						itemView = getLayoutInflater().inflate(R.layout.list_item_settings_about, parent, false);
						holder.mainText = (TextView) itemView.findViewById(R.id.tvSettingsAboutTitle);
						itemView.setTag(holder);
					}
					else {
						holder = (ViewHolder) itemView.getTag();
					}
					holder.mainText.setText(currentSetting.getMainText());	
				}
				
				return itemView;
		}
	}
	
	/**
	 * Positions are indexes from populateSettings. Positions 1 to 4 open the edit dialog with the
	 * key that updateSettings and saveChanges switch on, and 6 and 7 open the about and terms
	 * pages; header positions 0 and 5 do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position == 1)
		{
			editSettingsDialog("Edit first name", "firstName");
		}
		if(position == 2)
		{
			editSettingsDialog("Edit last name", "lastName");
		}
		if(position == 3)
		{
			editSettingsDialog("Edit email address", "email");
		}
		if(position == 4)
		{
			editSettingsDialog("Edit phone number", "phone");
		}
		if(position == 6)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, urlAbout));

		}
		if(position == 7)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, urlToS));
		}
	 }
	
	/**
	 * Builds an edit dialog prefilled with the cached value for the key. The key and the EditText
	 * go into fields because the save button callback reads them later, and appending the text
	 * leaves the cursor after the existing value.
	 */
	private void editSettingsDialog(String title, String setting)
	{
		settingName = setting;
   		View settingsView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_settings, null);
   		newValue = (EditText) settingsView.findViewById(R.id.etSettingsValue);
		if(setting.contentEquals("firstName"))
		{
			newValue.append(currentFirstName);
		}
		if(setting.contentEquals("lastName"))
		{
			newValue.append(currentLastName);
		}
		if(setting.contentEquals("email"))
		{
			newValue.append(currentEmail);
		}
		if(setting.contentEquals("phone"))
		{
			newValue.append(currentPhone);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
    	builder
    		.setTitle(title)
    		.setView(settingsView)
    		.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					updateSettings(settingName, newValue.getText().toString());
				}
			})
    		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		

		AlertDialog editSettingsDialog = builder.create();
		// Asks for the soft keyboard to show when the dialog window gets focus, so the user can
		// type at once.
		editSettingsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	 	editSettingsDialog.show();

	}
	
	
	/**
	 * Checks the new value for its key, then either saves it or shows a warning. A name must
	 * contain a non-space character, but the untrimmed text is saved, so " Ann " keeps its spaces.
	 * Email and phone go through isEmailValid and isPhoneValid. A valid value equal to the cached
	 * one is dropped without a message, and no commit is made.
	 */
	private void updateSettings(String setting, String value)
	{
		if(setting.contentEquals("firstName"))
		{
			if(value.trim().length() > 0)
			{
				// Only save changes if the first name is not equal to current first name
				if(!value.contentEquals(currentFirstName))
				{
					saveChanges(setting, value);
				}
			}
			else
			{
				ShowSimpleAcknowledgementDialog(getString(R.string.dialog_invalid_first_name_title), getString(R.string.dialog_invalid_first_name_text));
			}
		}
		if(setting.contentEquals("lastName"))
		{
			if(value.trim().length() > 0)
			{
				// Only save changes if the last name is not equal to current last name
				if(!value.contentEquals(currentLastName))
				{
					saveChanges(setting, value);
				}
			}
			else
			{
				ShowSimpleAcknowledgementDialog(getString(R.string.dialog_invalid_last_name_title), getString(R.string.dialog_invalid_last_name_text));
			}
		}
		if(setting.contentEquals("email"))
		{
			if(isEmailValid(value))
			{
				// Only save changes if the email is not equal to current email
				if(!value.contentEquals(currentEmail))
				{
					saveChanges(setting, value);
				}
			}
			else
			{
				ShowSimpleAcknowledgementDialog(getString(R.string.dialog_invalid_email_title), getString(R.string.dialog_invalid_email_text));
			}
		}
		if(setting.contentEquals("phone"))
		{
			if(isPhoneValid(value))
			{
				// Only save changes if the phone number is not equal to current phone number
				if(!value.contentEquals(currentPhone))
				{
					saveChanges(setting, value);
				}
			}
			else
			{
				ShowSimpleAcknowledgementDialog(getString(R.string.dialog_invalid_phone_title), getString(R.string.dialog_invalid_phone_text));
			}
		}
	}
	
	
	/**
	 * Sets the field on the user first, then commits the whole user asynchronously behind a
	 * loading dialog. On success the list row at its populateSettings index and the cached value
	 * are updated. On failure a toast appears and both keep the old value.
	 */
	private void saveChanges(final String setting, final String value)
	{
		if(setting.contentEquals("firstName"))
		{
			m_currentUser.SetFirstName(value);
		}
		if(setting.contentEquals("lastName"))
		{
			m_currentUser.SetLastName(value);
		}
		if(setting.contentEquals("email"))
		{
			m_currentUser.SetEmail(value);
		}
		if(setting.contentEquals("phone"))
		{
			m_currentUser.SetPhone(value);
		}
		ShowLoadingDialog("Saving...");
		m_currentUser.CommitAsync(new ICommitChangeListener() {
			
			public void CommitChangeComplete(SobrioDomainObject sender,
					SobrioException ex) {
				DismissLoadingDialog();
				
				if(ex != null) {
					Toast.makeText(SettingsActivity.this, "Error saving settings, please try again.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingsActivity.this, "Settings saved", Toast.LENGTH_SHORT).show();
					
					if(setting.contentEquals("firstName"))
					{
						settingsItems.get(1).setSubText(value);
						currentFirstName = value;
					}
					if(setting.contentEquals("lastName"))
					{
						settingsItems.get(2).setSubText(value);
						currentLastName = value;
					}
					if(setting.contentEquals("email"))
					{
						settingsItems.get(3).setSubText(value);
						currentEmail = value;
					}
					if(setting.contentEquals("phone"))
					{
						settingsItems.get(4).setSubText(value);
						currentPhone = value;
					}
					// Redraws the list so the changed subtext shows.
					adapter.notifyDataSetChanged();
					
					// Runs after every successful save, since either name may have changed.
					checkName(m_currentUser);
				}
				
			}
		});
	}
	
	/**
	 * Joins the first and last name with no separator and lowercases the result, so "Jane" and
	 * "Doe" give "janedoe". If this matches one fixed string, a bundled drawable is cached as the
	 * user's profile picture. A null bitmap is skipped, and any exception from decoding or caching
	 * is ignored.
	 */
	private void checkName(User currentUser) {
		String fullName = currentUser.GetFirstName() + currentUser.GetLastName();
		fullName = fullName.toLowerCase();
		
		if(fullName.contentEquals("onetruegod")) {
			try {
				
				Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.otg);
				if(img != null)
					currentUser.CacheProfilePicture(img);
				
			} catch(Exception ex) {}
		}
		
	}
}
