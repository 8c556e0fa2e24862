/*
 * Exercises FacebookHelper's login, profile, friends, dialog and permission calls, answering each
 * login or permission screen through Robolectric and reading the results the helper passes to
 * Engine. Graph answers are set per path with Request.serve, and work finishing on the main looper
 * is drained with idle before results are read.
 */
package com.meldatra.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.meldatra.rotksea.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MainActivity activity;

	@Before
	public void start() {
		// The active session and the helper's cached profile and friends are static, so they are
		// reset before each test; otherwise one test's login would leak into the next.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "userProfile", null);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "friendsInfo", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Engine.clear();
	}

	/** The host's part: answers the login or permission screen that was started. */
	private void screen(int resultCode) {
		// Feeds the request code of the next activity started for a result back with the given
		// result code, acting as the user on that screen.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).callOnActivityResult(started.requestCode, resultCode, null);
	}

	private String login() {
		assertEquals(0, FacebookHelper.initialize("1234"));
		FacebookHelper.sessionLogin(0);
		screen(Activity.RESULT_OK);
		return FacebookHelper.getAccessToken();
	}

	@Test
	public void sessionLoginAndLogout() {
		assertEquals(0, FacebookHelper.initialize("1234"));
		assertEquals(0, FacebookHelper.getStatus());
		FacebookHelper.sessionLogin(0);
		screen(Activity.RESULT_CANCELED);
		// A canceled screen is expected as status -1 with a message containing "Log in attempt
		// aborted".
		assertEquals(-1, Engine.last("nativeStatusChanged")[0]);
		assertTrue(((String) Engine.last("nativeStatusChanged")[1]).contains("Log in attempt aborted"));

		FacebookHelper.sessionLogin(0);
		screen(Activity.RESULT_OK);
		String token = FacebookHelper.getAccessToken();
		// A successful login reports status 3, no error and the new access token.
		assertArrayEquals(new Object[] {3, null, token}, Engine.last("nativeStatusChanged"));
		assertEquals(3, FacebookHelper.getStatus());
		Engine.clear();
		// Logging in again while the session is open reports the same status at once and starts no
		// screen.
		FacebookHelper.sessionLogin(0);
		assertArrayEquals(new Object[] {3, null, token}, Engine.last("nativeStatusChanged"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A new start reopens the cached token without a screen.
		Session.setActiveSession(null);
		Engine.clear();
		assertEquals(0, FacebookHelper.initialize("1234"));
		// initialize itself reports the reopened session, with no sessionLogin call.
		assertArrayEquals(new Object[] {3, null, token}, Engine.last("nativeStatusChanged"));

		FacebookHelper.sessionLogout();
		// Logout reports status 6 and no token, and after it a fresh initialize finds no cached
		// token, leaving status 0.
		assertArrayEquals(new Object[] {6, null, null}, Engine.last("nativeStatusChanged"));
		Session.setActiveSession(null);
		FacebookHelper.initialize("1234");
		assertEquals(0, FacebookHelper.getStatus());
	}

	private static JSONObject picture(String url) throws Exception {
		// Builds the picture field shape the helper reads: data.url and data.is_silhouette.
		return new JSONObject().put("data", new JSONObject().put("url", url).put("is_silhouette", false));
	}

	@Test
	public void profileAndFriends() throws Exception {
		// Without a session both calls return -1.
		assertEquals(-1, FacebookHelper.obtainProfile());
		assertEquals(-1, FacebookHelper.obtainFriends());
		login();
		JSONObject me = new JSONObject().put("id", "42").put("name", "Ann Lee").put("first_name", "Ann")
				.put("link", "https://example.com/ann").put("picture", picture("https://example.com/ann.png"));
		Request.serve("me", me);
		FacebookHelper.obtainProfile();
		shadowOf(Looper.getMainLooper()).idle();
		// This first answer has no gender field and is expected to fail with -1; the next one adds
		// it.
		assertEquals(-1, Engine.last("nativeObtainProfile")[0]);

		Request.serve("me", me.put("gender", "female"));
		FacebookHelper.obtainProfile();
		shadowOf(Looper.getMainLooper()).idle();
		UserProfile profile = (UserProfile) Engine.last("nativeObtainProfile")[2];
		assertEquals("42", profile.fid);
		// No last_name was served, so lastName is the empty string; picUrl and isDefaultPic come
		// from picture.data.
		assertEquals("", profile.lastName);
		assertEquals("https://example.com/ann.png", profile.picUrl);
		assertFalse(profile.isDefaultPic);
		Request.serve("me", new JSONObject());
		Engine.clear();
		FacebookHelper.obtainProfile();
		// With the profile cached, obtainProfile answers at once without idling and ignores the
		// empty answer now served.
		assertEquals(profile, Engine.last("nativeObtainProfile")[2]);

		JSONObject friend = new JSONObject().put("id", "7").put("name", "Bo").put("picture", picture("https://example.com/bo.png"));
		Request.serve("me/friends", new JSONObject().put("data", new JSONArray().put(friend).put(new JSONObject())));
		FacebookHelper.obtainFriends();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty friend object fails the whole list: -1, some message matched to itself, and no
		// array.
		assertArrayEquals(new Object[] {-1, Engine.last("nativeObtainFriends")[1], null}, Engine.last("nativeObtainFriends"));
		Request.serve("me/friends", new JSONObject().put("data", new JSONArray().put(friend)));
		FacebookHelper.obtainFriends();
		shadowOf(Looper.getMainLooper()).idle();
		FriendInfo[] friends = (FriendInfo[]) Engine.last("nativeObtainFriends")[2];
		assertEquals("Bo", friends[0].name);
		assertEquals(1, friends.length);

		// another user logs in: their own profile and friends are fetched
		FacebookHelper.sessionLogout();
		login();
		Request.serve("me", me.put("id", "43"));
		Request.serve("me/friends", new JSONObject().put("data", new JSONArray()));
		FacebookHelper.obtainProfile();
		FacebookHelper.obtainFriends();
		shadowOf(Looper.getMainLooper()).idle();
		// The new user's id and empty list show that the previous user's cached profile and
		// friends are not reused.
		assertEquals("43", ((UserProfile) Engine.last("nativeObtainProfile")[2]).fid);
		assertEquals(0, ((FriendInfo[]) Engine.last("nativeObtainFriends")[2]).length);
	}

	private static Dialog dialog(String title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void dialogs() {
		FacebookHelper.initialize("1234");
		FacebookHelper.publishNewsfeed("News", "caption", "Read this", "https://example.com", "https://example.com/p.png");
		// publishNewsfeed without an open session starts the login screen first and shows the feed
		// dialog after it succeeds.
		screen(Activity.RESULT_OK); // not open yet: logs in first
		// button1 is the dialog's positive button; clicking it is expected to report 0 and no
		// error.
		dialog("News").findViewById(android.R.id.button1).performClick();
		assertArrayEquals(new Object[] {0, null}, Engine.last("nativePublishNewsfeed"));
		FacebookHelper.requestPermission("user_birthday");
		screen(Activity.RESULT_OK); // the token update shows no second feed dialog
		// The token update from the permission screen must not reopen the feed dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		FacebookHelper.inviteFriends("Join", "Play with me");
		dialog("Join").findViewById(android.R.id.button1).performClick();
		assertArrayEquals(new Object[] {0, null}, Engine.last("nativeInviteFriends"));
		FacebookHelper.inviteFriends("Join", "Play with me");
		dialog("Join").cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, Engine.last("nativeInviteFriends")[0]);

		FacebookHelper.sendToFriend("7", "Gift", "For you");
		dialog("Gift").findViewById(android.R.id.button1).performClick();
		assertArrayEquals(new Object[] {0, null}, Engine.last("nativeSentToFriend"));
	}

	@Test
	public void permissions() {
		login();
		// A plain login does not grant publish_actions.
		assertFalse(FacebookHelper.existsPermission("publish_actions"));
		FacebookHelper.requestPublishPermission();
		screen(Activity.RESULT_CANCELED);
		assertEquals(-1, Engine.last("nativePublishPermission")[0]);
		FacebookHelper.requestPublishPermission();
		screen(Activity.RESULT_OK);
		assertArrayEquals(new Object[] {0, null}, Engine.last("nativePublishPermission"));
		assertTrue(FacebookHelper.existsPermission("publish_actions"));

		FacebookHelper.requestPermission("user_birthday");
		screen(Activity.RESULT_OK);
		assertTrue(FacebookHelper.existsPermission("user_birthday"));
		// Granting a read permission reports status 3 again.
		assertEquals(3, Engine.last("nativeStatusChanged")[0]);
	}
}
