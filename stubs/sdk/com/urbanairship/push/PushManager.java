// Stand-in for Urban Airship's PushManager: keeps the device's APID (a random UUID made once), alias,
// tags and intent receiver. Harness inputs: deliverPush(extras) and openNotification(extras) send
// PUSH_RECEIVED / NOTIFICATION_OPENED with those extras to the intent receiver once push is enabled.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager s_shared = new PushManager();

	private final String m_apid = UUID.randomUUID().toString();
	private boolean m_pushEnabled;
	private Class<? extends BroadcastReceiver> m_intentReceiver;
	private String m_alias;
	private Set<String> m_tags = new HashSet<String>();

	private PushManager() {
	}

	public static PushManager shared() {
		return s_shared;
	}

	public static void enablePush() {
		s_shared.m_pushEnabled = true;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		m_intentReceiver = receiver;
	}

	public String getAPID() {
		return m_apid;
	}

	public void setAlias(String alias) {
		m_alias = alias;
	}

	public String getAlias() {
		return m_alias;
	}

	public Set<String> getTags() {
		return new HashSet<String>(m_tags);
	}

	public void setTags(Set<String> tags) {
		m_tags = new HashSet<String>(tags);
	}

	public void deliverPush(Bundle extras) {
		send(ACTION_PUSH_RECEIVED, extras);
	}

	public void openNotification(Bundle extras) {
		send(ACTION_NOTIFICATION_OPENED, extras);
	}

	/** An explicit broadcast through the application context, so the manifest's receiver gets it. */
	private void send(String action, Bundle extras) {
		if (m_pushEnabled && m_intentReceiver != null) {
			Context context = UAirship.shared().getApplicationContext();
			context.sendBroadcast(new Intent(action).setClass(context, m_intentReceiver).putExtras(extras));
		}
	}
}
