package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client and the push server behind it (neither can be had
 * here): the server issues one registration id per app and sender, the same one again until the
 * app unregisters.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	/** The stand-in server's registrations: "package/sender" to id. */
	private static final Map<String, String> registrations = new HashMap<>();

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		synchronized (registrations) {
			return registrations.computeIfAbsent(packageName + "/" + String.join(",", senderIds),
					key -> "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		}
	}

	public void unregister() throws IOException {
		synchronized (registrations) {
			registrations.keySet().removeIf(key -> key.startsWith(packageName + "/"));
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
