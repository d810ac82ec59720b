// Stand-in for the Facebook SDK 3's Session: a sign-in session of the stand-in's signed-in account,
// by default id "100001", "Alex" "Rider" (a test or start harness sets another with
// setStandInAccount). Opening issues a fresh access token that expires in 60 days. Every state
// change goes to the StatusCallbacks of the live UiLifecycleHelpers.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Session {
	private static final long TOKEN_LIFETIME = TimeUnit.DAYS.toMillis(60);

	private static GraphUser s_account = new Account("100001", "Alex", "Rider");
	private static Session s_activeSession;
	private static final List<StatusCallback> s_callbacks = new ArrayList<StatusCallback>();

	private final GraphUser m_user;
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken;
	private Date m_expirationDate;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(GraphUser user) {
		m_user = user;
	}

	/** Harness input: the account the next LoginButton click signs in. */
	public static void setStandInAccount(String id, String firstName, String lastName) {
		s_account = new Account(id, firstName, lastName);
	}

	public static Session getActiveSession() {
		return s_activeSession;
	}

	/** Opens a session for the signed-in account and makes it the active one (LoginButton's click). */
	public static Session openActiveSession() {
		s_activeSession = new Session(s_account);
		s_activeSession.m_accessToken = UUID.randomUUID().toString();
		s_activeSession.m_expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
		s_activeSession.setState(SessionState.OPENED);
		return s_activeSession;
	}

	/**
	 * In the SDK, addCallback is a public instance method that registers with one session; this
	 * stub keeps one static list, so each callback hears every session's state changes.
	 */
	static void addCallback(StatusCallback callback) {
		s_callbacks.add(callback);
	}

	static void removeCallback(StatusCallback callback) {
		s_callbacks.remove(callback);
	}

	public final boolean isOpened() {
		return m_state.isOpened();
	}

	public final String getAccessToken() {
		return m_accessToken;
	}

	public final Date getExpirationDate() {
		return m_expirationDate;
	}

	GraphUser getUser() {
		return m_user;
	}

	public final void close() {
		if (m_state != SessionState.CLOSED) {
			setState(SessionState.CLOSED);
		}
	}

	private void setState(SessionState state) {
		m_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(s_callbacks)) {
			callback.call(this, state, null);
		}
	}

	private static final class Account implements GraphUser {
		private final String m_id;
		private final String m_firstName;
		private final String m_lastName;

		Account(String id, String firstName, String lastName) {
			m_id = id;
			m_firstName = firstName;
			m_lastName = lastName;
		}

		@Override
		public String getId() {
			return m_id;
		}

		@Override
		public String getFirstName() {
			return m_firstName;
		}

		@Override
		public String getLastName() {
			return m_lastName;
		}
	}
}
