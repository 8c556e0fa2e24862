package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (an ad service, not served): this
 * device's advertising id is a random one, made once.
 */
public class AdvertisingIdClient {
	private static final String deviceId = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(deviceId);
	}

	public static final class Info {
		private final String id;

		public Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
