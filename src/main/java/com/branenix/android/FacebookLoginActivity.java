/*
 * Signs the user in with a Facebook session and then into the app's own account, and returns a
 * result code to the caller. The UiLifecycleHelper receives every lifecycle and activity-result
 * callback and reports session changes through callback. An opened session, whether found in
 * onResume or reported by the helper, goes to gotOpenSession, which fetches the Facebook user and
 * passes it with an AuthData to sobrioLogin. m_loggingIn is the shared guard: it is set when a
 * login starts and cleared when the Graph request fails or the account login callback runs. While
 * it is set, a second open-session notice is ignored. On success a new user is sent to account
 * setup with the result forwarded, and any other user finishes with RESULT_OK; account-login
 * failures close the Facebook session and report the error.
 */
package com.branenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.branenix.android.client.AuthData;
import com.branenix.android.client.ISobrioLoginCallback;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;
import com.branenix.android.utils.UniqueIds;

/**
 * Activity to log the user into their Sobrio account using their Facebook credentials.
 */
public class FacebookLoginActivity
	extends SobrioActivity
	implements View.OnClickListener
{
	private static final String TAG = "Sobrio Login Activity";
	
	private LoginButton m_loginButton;
	/**
	 * While true, gotOpenSession starts nothing and onSessionStateChange shows no toast for a
	 * closed session.
	 */
	private boolean m_loggingIn = false;

	/**
	 * Created in onCreate; every later lifecycle method calls into it, so it must exist before
	 * onResume, onActivityResult or onSaveInstanceState run.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Sends every session state change reported by uiHelper to onSessionStateChange.
	 */
	private final Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};	
	
	@Override
	public void onClick(View v) {
		// Only the tvWhyFB view registers this listener (in onCreate), so any other id falls
		// through to default.
		switch (v.getId()) {
		case R.id.tvWhyFB:
			// Initiate why facebook dialog
			WhyFacebookDialog whyFBDialog = new WhyFacebookDialog();
			whyFBDialog.show(fm, "whyFBDialog");
			break;

		default:
			break;
		}		
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_BACK differs from RESULT_CANCELED (set in onCreate) and RESULT_OK, so the
		// caller can tell a back press apart from other exits.
		this.setResult(UniqueIds.RESULT_BACK);
		
		super.onBackPressed();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper needs these results to finish opening a Facebook session.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets uiHelper.onCreate(savedInstanceState) restore the session state when the activity
        // is recreated.
        uiHelper.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		
		// No actionbar on the welcome pages
		actionBar.hide();
		
		// set activity result
		this.setResult(Activity.RESULT_CANCELED);
		
		TextView fbDisclaim = (TextView) this.findViewById(R.id.tvWhyFB);
		fbDisclaim.setOnClickListener(this);

		// set up facebook session handling and view references
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        m_loginButton = (LoginButton) findViewById(R.id.authButton);
        
        // Locate and set up the image slider
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter supplies four intro pages, one per image it lists.
        FacebookLoginIntroAdapter introAdapter = new FacebookLoginIntroAdapter(getSupportFragmentManager());        
        pager.setAdapter(introAdapter);
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		CheckNetwork();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// An already-open session is picked up here as well as through the status callback; the
		// m_loggingIn guard in gotOpenSession keeps the two from starting two logins.
		Session session = Session.getActiveSession();
		
		// If the session is already open it is recognized here
		if (session != null && session.isOpened()) {		     
		    gotOpenSession(session);
		}
		
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	/**
	 * Hands the Facebook data to the database manager, and the callback picks the outcome. With no
	 * exception and an authenticated user, the profile picture is fetched and the code branches on
	 * IsNew. Every other case closes the session and shows an error.
	 */
	private void sobrioLogin(AuthData authData, final GraphUser fbUser, final Session fbSession)
	{
		SobrioDatabaseManager.GetInstance().LoginToSobrio(authData, fbUser, fbSession, new ISobrioLoginCallback() {
			@Override
			public void SobrioLoginComplete(SobrioException e) {
				if (e == null)
				{
					User currentUser = User.GetCurrentUser();
					
					if (currentUser.IsAuthenticated())
					{
						// Fetch the profile picture so that we can display it in app
						currentUser.FetchProfilePicture(String.format(getString(R.string.url_fbGraphProfileImageSmall), currentUser.GetFacebookId()));
						
						// A new user has the Facebook first and last names copied in before
						// account setup.
						if (currentUser.IsNew())
						{
							// Do account setup
							DismissLoadingDialog();
							
							currentUser.SetFirstName(fbUser.getFirstName());
							currentUser.SetLastName(fbUser.getLastName());
							
							Intent i = new Intent(FacebookLoginActivity.this, AccountSetupActivity.class);
							// FORWARD_RESULT passes AccountSetupActivity's result to whoever
							// started this activity, which finishes right after.
							i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							
							startActivity(i);
							FacebookLoginActivity.this.finish();
						}
						else
						{
							DismissLoadingDialog();
							
							currentUser.PopulateUserGroups(null);
							FacebookLoginActivity.this.setResult(Activity.RESULT_OK);
							FacebookLoginActivity.this.finish();
						}
					} else {
						// USER AUTHENTICATION FAILED.
						DismissLoadingDialog();
						
						// With the session closed, a later onResume won't find it open and retry
						// the login on its own.
						closeSession();
						
						HandleError(e,
								"Error logging in",
								"We're sorry, but there was an error logging into the Sobrio Database.",
								null);	
					}
				} else {
					DismissLoadingDialog();
					
					closeSession();
					
					HandleError(e,
							"Error logging in",
							"We're sorry, but there was an error logging into the Sobrio Database.",
							null);
				}
				
				// Cleared on every outcome, including the paths that have already called finish().
				m_loggingIn = false;
			}
			
		});
	}
	
	/**
	 * Opened states start a login. Closed states toast only when no login is running, and other
	 * states such as opening do nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	    	gotOpenSession(session);
	    } else if (state.isClosed() && !m_loggingIn) {
	    	Toast.makeText(getApplicationContext(), "Could not log into facebook", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Does nothing while a login is running; otherwise it marks one as started and requests the
	 * session's own Graph user asynchronously.
	 */
	private void gotOpenSession(final Session session) {
		if (!m_loggingIn)
		{
			m_loggingIn = true;
			ShowLoadingDialog("Logging in...");
			
			// Extract data from facebook
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
								
				@Override
				public void onCompleted(GraphUser user, Response response) {
					
					// On success the loading dialog stays up until sobrioLogin's callback
					// dismisses it.
					if (response.getError() == null)
					{
						AuthData authData = AuthData.CreateFromFacebookData(session, user);
						sobrioLogin(authData, user, session);
					} else {
						// Clearing the flag lets a later open-session notice retry; unlike
						// account-login failures, the Facebook session is left open here.
						m_loggingIn = false;
						DismissLoadingDialog();
						
		   				Log.e(TAG, "Error with facebook graph request: " + response.getError().getErrorMessage());
		   				Toast.makeText(FacebookLoginActivity.this, "Error retrieving data from facebook.", Toast.LENGTH_SHORT).show();
					}
		   		   };
			});
		}
	}
	
	private void closeSession()
	{
		// May be null when no session was ever created, hence the check.
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.close();
		}
	}
}
