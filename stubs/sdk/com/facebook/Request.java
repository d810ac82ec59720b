// Stand-in for the Facebook SDK 3's Request: the Graph "me" request, answered on the main thread
// with the session's signed-in account (an error when the session is not open).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * This stub returns nothing and sends no Graph request: after one main-thread post it hands
	 * the callback the session's stored account. The SDK's version returns a RequestAsyncTask and
	 * fetches the user over the network.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session.isOpened()) {
					callback.onCompleted(session.getUser(), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError("Session is not open.")));
				}
			}
		});
	}
}
