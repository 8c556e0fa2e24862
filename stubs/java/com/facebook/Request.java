package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3's graph request and the graph server behind it (a social service
 * that can't be had): the server answers on the main thread from the objects that runs and tests
 * give it per path, and with an error when the session isn't open or the path holds nothing.
 */
public class Request {
	private static final Map<String, String> graph = new HashMap<>();

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** Gives the stand-in graph server the object it answers for a path, e.g. "me" or "me/friends". */
	public static synchronized void serve(String graphPath, JSONObject object) {
		graph.put(graphPath, object.toString());
	}

	private static synchronized String lookup(String graphPath) {
		return graph.get(graphPath);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String json = lookup(graphPath);
				Response response;
				if (session == null || !session.isOpened()) {
					response = new Response(null, new FacebookRequestError(104, "An access token is required to request this resource."));
				} else if (json == null) {
					response = new Response(null, new FacebookRequestError(803, "Unknown path: " + graphPath));
				} else {
					try {
						response = new Response(new JSONObject(json), null);
					} catch (JSONException e) {
						response = new Response(null, new FacebookRequestError(1, e.toString()));
					}
				}
				callback.onCompleted(response);
			}
		});
	}
}
