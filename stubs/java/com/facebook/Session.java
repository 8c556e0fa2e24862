package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3's session and its sign-in service (neither can be had here).
 * Login and new permissions go through a screen started for result on the request's activity; the
 * host brings the screen's result back through onActivityResult: RESULT_OK signs in or grants,
 * anything else fails. An open session's token is cached in the app's preferences.
 */
public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String CACHE = "com.facebook.session";

	private static Session activeSession = null;

	private final Context context;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<>();
	private SessionState state;
	private String accessToken;
	private List<String> permissions = new ArrayList<>();
	private int pendingCode = 0;
	private List<String> pendingPermissions;
	private StatusCallback pendingCallback;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(Context context, String applicationId, SessionState state) {
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
		this.state = state;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	private static SharedPreferences cache(Context context) {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	/** A session from the cached token (CREATED_TOKEN_LOADED, made active), or null. */
	public static Session openActiveSessionFromCache(Context context) {
		SharedPreferences cache = cache(context);
		if (!cache.contains("token")) {
			return null;
		}
		Session session = new Session(context, cache.getString("appid", null), SessionState.CREATED_TOKEN_LOADED);
		session.accessToken = cache.getString("token", null);
		session.permissions = new ArrayList<>(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
		setActiveSession(session);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return isOpened() || state == SessionState.CREATED_TOKEN_LOADED ? accessToken : null;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	private void open(List<String> granted) {
		accessToken = "EAA" + UUID.randomUUID().toString().replace("-", "");
		permissions = new ArrayList<>(granted);
		saveToken();
		setState(SessionState.OPENED, null);
	}

	private void saveToken() {
		cache(context).edit().putString("token", accessToken).putString("appid", applicationId)
				.putString("permissions", TextUtils.join(",", permissions)).commit();
	}

	/** A cached token opens at once; otherwise the login screen starts. */
	public void openForRead(OpenRequest request) {
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
			return;
		}
		pendingCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		pendingPermissions = request.permissions;
		pendingCallback = null;
		setState(SessionState.OPENING, null);
		request.activity.startActivityForResult(new Intent("com.facebook.LOGIN")
				.putExtra("applicationId", applicationId)
				.putExtra("permissions", pendingPermissions.toArray(new String[0])), pendingCode);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		pendingCode = request.requestCode;
		pendingPermissions = request.permissions;
		pendingCallback = request.callback;
		request.activity.startActivityForResult(new Intent("com.facebook.PERMISSIONS")
				.putExtra("permissions", pendingPermissions.toArray(new String[0])), pendingCode);
	}

	/** The login or permission screen's result; false when it isn't this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (pendingCode == 0 || requestCode != pendingCode) {
			return false;
		}
		pendingCode = 0;
		boolean ok = resultCode == Activity.RESULT_OK;
		if (state == SessionState.OPENING) {
			if (ok) {
				open(pendingPermissions);
			} else {
				setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
			}
		} else if (ok) {
			for (String permission : pendingPermissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			saveToken();
			setState(SessionState.OPENED_TOKEN_UPDATED, null);
			if (pendingCallback != null) {
				pendingCallback.call(this, state, null);
			}
		} else if (pendingCallback != null) {
			pendingCallback.call(this, state, new FacebookException("User canceled the permission request."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		cache(context).edit().clear().commit();
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId, SessionState.CREATED);
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private List<String> permissions = new ArrayList<>();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
