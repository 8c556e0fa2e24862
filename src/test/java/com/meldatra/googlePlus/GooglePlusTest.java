/*
 * Checks googlePlusSDK's sign-in, leaderboard, achievement and dialog calls against GameServer,
 * reading the JSON each call passes to a Lua global function through Engine. Sign-in goes through
 * an IntentSender request answered via onActivityResult, and posted work is drained with idle
 * before results are read.
 */
package com.meldatra.googlePlus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.achievement.Achievement;
import com.meldatra.rotksea.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Engine;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
	/**
	 * The request code the sign-in request is expected to use.
	 */
	private static final int RC_SIGN_IN = 9001;
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		googlePlusSDK.logout(); // an earlier test's player
		// Login results go to the Lua global named here; the clear below drops anything setup
		// already recorded.
		googlePlusSDK.set_login_listener("onLogin");
		Engine.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject lua(String function) throws Exception {
		// Reads the last Lua call, checks which function it targeted and parses its string
		// argument as JSON.
		Object[] call = Engine.last("callLuaGlobalFunctionWithString");
		assertEquals(function, call[0]);
		return new JSONObject((String) call[1]);
	}

	/** Logs in through the sign-in screen, which the host answers with a signed-in player. */
	private void login() {
		googlePlusSDK.login();
		idle();
		ShadowActivity.IntentSenderRequest signIn = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(RC_SIGN_IN, signIn.requestCode);
		// Sets the player the sign-in screen hands back before the OK result arrives.
		GameServer.signIn("p-1", "Ann");
		shadowOf(activity).callOnActivityResult(RC_SIGN_IN, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void loginAndLogout() throws Exception {
		login();
		JSONObject answer = lua("onLogin");
		// errorCode 0 comes with the player's id and display name.
		assertEquals(0, answer.getInt("errorCode"));
		assertEquals("p-1", answer.getString("userId"));
		assertEquals("Ann", answer.getString("displayName"));

		googlePlusSDK.logout();
		assertNull(GameServer.getPlayerId());
		Engine.clear();
		// With no player the login is expected to fail and start a sign-in resolution request.
		googlePlusSDK.login();
		idle();
		ShadowActivity.IntentSenderRequest signIn = shadowOf(activity).getLastIntentSenderRequest();
		googlePlusSDK.login(); // fails again while the first failure is resolving: ignored
		idle();
		// assertSame shows no second request was started.
		assertSame(signIn, shadowOf(activity).getLastIntentSenderRequest());
		shadowOf(activity).callOnActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		// A canceled resolution reports errorCode 1 and leaves an alert dialog showing.
		assertEquals(1, lua("onLogin").getInt("errorCode"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		googlePlusSDK.set_login_listener(null);
		Engine.clear();
		login();
		// With a null listener a successful login calls no Lua function.
		assertNull(Engine.last("callLuaGlobalFunctionWithString"));
	}

	@Test
	public void leaderboardsAndAchievements() throws Exception {
		GameServer.defineAchievement("ach_first", "First", "Win once", Achievement.TYPE_STANDARD, 0);
		GameServer.defineAchievement("ach_ten", "Ten", "Win ten times", Achievement.TYPE_INCREMENTAL, 10);
		// Before login, submitting records no score, showing starts no screen, and achievement
		// info answers [] at once without idling.
		googlePlusSDK.submit_leaderboard_score("lb", 50);
		googlePlusSDK.show_leaderboard("lb");
		assertNull(GameServer.getBestScore("lb"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		googlePlusSDK.load_achievement_info("onAch");
		assertEquals("[]", Engine.last("callLuaGlobalFunctionWithString")[1]);

		login();
		googlePlusSDK.submit_leaderboard_score("lb", 50);
		googlePlusSDK.submit_leaderboard_score("lb", 30);
		// The higher score, 50, stays best after 30 is submitted.
		assertEquals(50L, (long) GameServer.getBestScore("lb"));
		googlePlusSDK.show_leaderboard("lb");
		// show_leaderboard starts a screen for a result carrying the id as the leaderboardId
		// extra.
		assertEquals("lb", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
		googlePlusSDK.show_leaderboard_all();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		googlePlusSDK.show_achievement();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Seconds, since lastUpdate is compared in seconds.
		long before = System.currentTimeMillis() / 1000;
		googlePlusSDK.unlock_achievement("ach_first");
		googlePlusSDK.increment_achievement("ach_ten", 3);
		googlePlusSDK.load_achievement_info("onAch");
		idle();
		assertEquals("onAch", Engine.last("callLuaGlobalFunctionWithString")[0]);
		JSONArray list = new JSONArray((String) Engine.last("callLuaGlobalFunctionWithString")[1]);
		JSONObject first = list.getJSONObject(0);
		assertEquals("ach_first", first.getString("id"));
		assertEquals("First", first.getString("name"));
		assertEquals("Win once", first.getString("description"));
		// The unlocked standard achievement reports 0 total steps.
		assertEquals(Achievement.STATE_UNLOCKED, first.getInt("status"));
		assertEquals(0, first.getInt("totalSteps"));
		assertTrue(first.getInt("lastUpdate") >= before);
		JSONObject ten = list.getJSONObject(1);
		assertEquals(Achievement.TYPE_INCREMENTAL, ten.getInt("type"));
		// Three of ten steps leave the incremental achievement revealed, not unlocked.
		assertEquals(Achievement.STATE_REVEALED, ten.getInt("status"));
		assertEquals(3, ten.getInt("currentSteps"));
		assertEquals(10, ten.getInt("totalSteps"));
	}

	@Test
	public void base64AndExitDialog() {
		assertEquals("YWJj\n", googlePlusSDK.base64("abc"));
		googlePlusSDK.showExitDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rotksea", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you want to exit the game?", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button dismisses the dialog once the looper is drained.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
