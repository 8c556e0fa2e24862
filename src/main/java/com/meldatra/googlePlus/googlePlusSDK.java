/*
 * Connects a Lua game script to Google+ sign-in and Google Play Games leaderboards and
 * achievements. Static entry points forward to one eagerly created instance that owns a single
 * GoogleApiClient. Init must run first, because every path uses the stored activity. Login builds
 * a client and connects it. The connection callbacks then report the outcome to the Lua function
 * registered through set_login_listener, as a JSON string. Leaderboard and achievement calls are
 * posted to the UI thread and do nothing unless the client is connected at that moment.
 */
package com.meldatra.googlePlus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import com.meldatra.rotksea.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.luajavabridge.LuaJavaBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class googlePlusSDK  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "googlePlusSDK"; 
	/**
	 * Request code passed to the sign-in resolution in onConnectionFailed. onActivityResult
	 * matches on it to clear the resolving flag and then either reconnect or report the failure.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Request code for the leaderboard and achievement screens. onActivityResult claims these
	 * results and does nothing else with them.
	 */
	private static final int RC_UNUSED = 5001;

	/**
	 * Replaced on every login. Other operations read it only when their posted runnable executes,
	 * so a null or disconnected client at that time makes them no-ops.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * True while a sign-in resolution is in progress. Further connection failures are ignored
	 * until onActivityResult sets it back to false.
	 */
	private boolean mResolvingConnectionFailure = false;

	/**
	 * Names of Lua global functions, kept as strings and passed to LuaJavaBridge together with a
	 * JSON payload. Each setter call overwrites the previous name.
	 */
	private static String mLoginCallbackLuafunc = null;
	private static String mAchievementInfoCallbackLuafunc = null;

	/**
	 * Every operation posts to this activity's UI thread or builds UI from it, so any call made
	 * before Init dereferences null.
	 */
	static FragmentActivity mContext = null;
	
	/**
	 * Created at class load and registered as the connection listener, so callbacks and static
	 * entry points share the same client field.
	 */
	private static googlePlusSDK instance = new googlePlusSDK();
    static public googlePlusSDK  getInstance(){
        return instance;
    }
	
	//google Plus sdk初始化
	//【参数】activity对象
	public static void Init(FragmentActivity context) {
		mContext = context;
	}
	//设置登陆回调脚本函数
	//script_func 是callback回调lua脚本函数 string 形式
	//callback返回json对象信息如下
	//{errorCode:0,userId:"...",displayName:"..."}
	public static void set_login_listener(String script_func) {
		mLoginCallbackLuafunc = script_func;
	}

	//登陆
	public static void login() {
		getInstance().plusLogin();
	}
	//登出
	public static void logout() {
		getInstance().plusLogout();
	}

	//显示所有排行榜
	public static void show_leaderboard_all() {
		getInstance().showLeaderboardAll();
	}
	//显示制定id排行版
	public static void show_leaderboard(String leaderboardId) {
		getInstance().showLeaderboard(leaderboardId);
	}
	//提交排行榜分数
	public static void submit_leaderboard_score(String leaderboardId,int score){
		getInstance().submitLeaderboardScore(leaderboardId, score);
	}
	//成就解锁
	public static void unlock_achievement(String achievementId) {
		getInstance().unlockAchievement(achievementId);
	}
	//成就进度增加 increment 步
	public static void increment_achievement(String achievementId,int increment){
		getInstance().incrementAchievement(achievementId, increment);
	}
	//加载成就信息
	public static void load_achievement_info(String script_func){
		// The name is stored before loading so that loadAchievementInfo can check it and the
		// result callback can use it later.
		mAchievementInfoCallbackLuafunc = script_func;
		getInstance().loadAchievementInfo();
	}
	//显示成就页面
	public static void show_achievement() {
		getInstance().showAchievement();
	}
	public static String base64(String str){
		Log.d("base64",str);
		// getBytes uses the platform default charset, and Base64.DEFAULT wraps long output and
		// appends a newline. For example, "abc" becomes "YWJj" followed by a newline character.
		str = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
		return str;
	}
	
	public static void showExitDialog() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Confirming ends the whole process with status 0. The negative button has no
				// listener, so it only dismisses the dialog.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		              // 结束整个游戏进程
		              System.exit(0);
		            }
		        };

				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
				dlgBuilder.setTitle(getResourceString(R.string.app_name));
				dlgBuilder.setMessage(getResourceString(R.string.message_exit));
				
				dlgBuilder.setPositiveButton(getResourceString(R.string.sure), listener);
				dlgBuilder.setNegativeButton(getResourceString(R.string.cancle), null);

				AlertDialog quitDlg = dlgBuilder.create();
				quitDlg.show();
			}
		});
	}

	static String getResourceString(int id) {
		// Resolves strings through the stored activity's base context, so it also depends on Init.
		Resources res = mContext.getBaseContext().getResources();
		return res.getString(id);
	}
	
	//google plus 登陆
	private void plusLogin() {
		Log.d(TAG, "plusLogin");
		
		// connect returns at once. The outcome arrives later through onConnected or
		// onConnectionFailed on the singleton.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each login disconnects the last client and builds a new one in the field. Callbacks
				// go to the singleton, which every static entry point uses.
				if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
				mGoogleApiClient = new GoogleApiClient.Builder(mContext)
						.addConnectionCallbacks(instance)
						.addOnConnectionFailedListener(instance)
						.addApi(Plus.API)
						.addScope(Plus.SCOPE_PLUS_LOGIN)
						.addApi(Games.API)
						.addScope(Games.SCOPE_GAMES)
						.build();
				mGoogleApiClient.connect();
			}
		});
	}
	//google plus 登出
	private void plusLogout() {
		Log.d(TAG, "plusLogout");
		
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Games.signOut is called before disconnect because it needs a connected client.
				// When the client is not connected, the logout request is dropped.
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					Games.signOut(mGoogleApiClient);
					mGoogleApiClient.disconnect();
				}
			}
		});
	}
	
	//显示leaderboard
	private void showLeaderboard(final String leaderboardId) {
		
		Log.d(TAG, "showLeaderboard leaderboardId:"+leaderboardId);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					// Uses RC_UNUSED, so onActivityResult consumes this screen's result without
					// acting on it.
					mContext.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,leaderboardId),RC_UNUSED);
				}
			}
		});
	}
	//显示 all leaderboard
	private void showLeaderboardAll() {
		Log.d(TAG, "showLeaderboardAll");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					mContext.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),RC_UNUSED);
				}
			}
		});
	}
	//提交leaderboard分数
	private void submitLeaderboardScore(final String leaderboardId,final int score) {
		Log.d(TAG, "submitLeaderboardScore leaderboardId:"+leaderboardId+" score:"+score);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					// The returned pending result is not observed, so Lua gets no confirmation
					// that the score was submitted.
					Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
				}
			}
		});
	}
	//成就解锁
	private void unlockAchievement(final String achievementId) {
		Log.d(TAG, "unlockAchievement achievement_id:"+achievementId);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					Games.Achievements.unlock(mGoogleApiClient, achievementId);
				}
			}
		});
	}
	//成就进度增加step
	private void incrementAchievement(final String achievementId,final int increment) {
		Log.d(TAG, "incrementAchievement achievement_id:"+achievementId+" increment:"+increment);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					Games.Achievements.increment(mGoogleApiClient, achievementId, increment);
				}
			}
		});
	}
	//加载成就信息
	private void loadAchievementInfo() {
		Log.d(TAG, "loadAchievement");
		// Without a stored callback name the result has nowhere to go, so the method returns
		// before posting anything to the UI thread.
		if( mAchievementInfoCallbackLuafunc == null ){
			Log.e(TAG, "loadAchievement callback func empty.");
			return;
		}
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					// Passing true forces a fresh load instead of cached data. The result arrives
					// asynchronously through the callback below.
					PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mGoogleApiClient, true);
					ResultCallback<Achievements.LoadAchievementsResult> resultCallback = new ResultCallback<Achievements.LoadAchievementsResult>() {
	                    @Override
	                    public void onResult(Achievements.LoadAchievementsResult result) {
	                    	// Starts empty. A non-zero status skips the loop, so Lua receives "[]"
	                    	// just as in the not-connected branch.
	                    	JSONArray json_array = new JSONArray();
	                        
	                    	// 状态码 0 表示成功
	                    	if( result.getStatus().getStatusCode() == 0 ) {
		                        AchievementBuffer buffer = result.getAchievements();
		                        int size = buffer.getCount();
		                        for(int i = 0; i < size; i++) {
		                            Achievement ach = buffer.get(i);
		                            JSONObject json = new JSONObject();
		                            try {
			                            json.put("id", ach.getAchievementId());
			                            json.put("description", ach.getDescription());
			                            json.put("name", ach.getName());
			                            // Milliseconds are divided down to whole seconds before
			                            // narrowing to int, so 1500000000123 becomes 1500000000.
			                            json.put("lastUpdate", (int)(ach.getLastUpdatedTimestamp()/1000));
			                            json.put("status", ach.getState());
			                            json.put("type", ach.getType());
			                            // Step counts are read only for incremental achievements.
			                            // Other types get 0/0 so Lua always sees both keys.
			                            if( ach.getType() == Achievement.TYPE_INCREMENTAL ){
			                            	json.put("currentSteps", ach.getCurrentSteps());
			                            	json.put("totalSteps", ach.getTotalSteps());
			                            }else{
				                            json.put("currentSteps", 0);
			                            	json.put("totalSteps", 0);
			                            }
		                            	// Added only if every put succeeded. A JSONException drops
		                            	// just this achievement, and the loop continues with the
		                            	// next index.
		                            	json_array.put(json);
		                            } catch (JSONException e) {
		                                e.printStackTrace();
		                            }
		                        }
		                        // Closed after the loop, once every entry has been copied into
		                        // plain JSON values.
		                        buffer.close();
	                    	}
	                        Log.d(TAG, "Achievement info:"+json_array.toString());
	                        LuaJavaBridge.callLuaGlobalFunctionWithString(mAchievementInfoCallbackLuafunc,json_array.toString());
	                    }
	                };
	                
	                result.setResultCallback(resultCallback); 
				}else{
					// When not connected, the method replies at once with an empty JSON array, so
					// the Lua callback is still called exactly once per load.
					LuaJavaBridge.callLuaGlobalFunctionWithString(mAchievementInfoCallbackLuafunc,"[]");
				}
			}
		});
	}
	//显示成就
	private void showAchievement() {
		Log.d(TAG, "showAchievement");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
					mContext.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),RC_UNUSED);
				}
			}
		});
	}

	/**
	 * Unlike plusLogout, this disconnects without calling Games.signOut, and it runs on the
	 * calling thread instead of being posted to the UI thread.
	 */
	public void onStop() {
		Log.d(TAG, "onStop()");
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	/**
	 * Sends {errorCode, userId, displayName} to Lua. If no listener is registered, the result is
	 * logged and dropped.
	 */
	private void loginCallback(int error,String playerId,String playerDisplayName){
		if( mLoginCallbackLuafunc == null ){
			Log.e(TAG, "set_login_listener first.");
			return;
		}
		JSONObject json = new JSONObject();
        try {
        	json.put("errorCode", error);
        	json.put("userId", playerId);
        	json.put("displayName", playerDisplayName);
        	LuaJavaBridge.callLuaGlobalFunctionWithString(mLoginCallbackLuafunc,json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Login callback 异常");
            return;
        }
	}
	public void onConnected(Bundle bundle) {
		// All three lookups run before the null check. A null person is reported as errorCode -1
		// with an empty id and name.
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
		String playerDisplayName = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
		if( person != null ){
			Log.e(TAG, "person id:"+person.getId()+" player id:"+playerId+" playerDisplayName:"+playerDisplayName);
			Log.d(TAG, "onConnected() called. Sign in successful! Bundle:"+ (bundle != null ? bundle.toString() : "") + " Person:" + (person != null ? person.toString() : ""));
			loginCallback(0, playerId, playerDisplayName);
		}else{
			loginCallback(-1, "", "");
		}
	}

	public void onConnectionSuspended(int i) {
		Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects the same client object rather than building a new one, as plusLogin does.
		mGoogleApiClient.connect();
	}
	
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

		if (mResolvingConnectionFailure) {
			Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		Log.d(TAG, "onConnectionFailed() BaseGameUtils.resolveConnectionFailure()");
		// The helper's boolean result becomes the flag. While it is true, later failures return
		// early until onActivityResult resets it.
		mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(
				mContext, mGoogleApiClient, connectionResult, RC_SIGN_IN,
				"There was an issue with sign in. Please try again later.");
	}
	
	/**
	 * Returns true for both request codes this class starts, so the caller can tell which results
	 * were consumed. Any other code returns false and changes nothing.
	 */
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == RC_SIGN_IN) {
			// RESULT_OK reconnects the existing client. Any other code is reported as responseCode
			// + 1, so RESULT_CANCELED (0) reaches Lua as errorCode 1 and never equals the success
			// code 0.
			if( mGoogleApiClient != null ){
				Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode="+ responseCode + ", intent=" + intent);
				// 重置标记 无论如何保证下次再次调用Activity生命周期函数的时候还能继续执行
				mResolvingConnectionFailure = false;
				// OK
				if (responseCode == Activity.RESULT_OK) {
					mGoogleApiClient.connect();
				} else {
					// 判断错误 并且返回对应的错误信息
					loginCallback(responseCode + 1, "", "");
					BaseGameUtils.showActivityResultError(mContext, requestCode, responseCode);
				}
			}
			// RC_SIGN_IN is claimed even when no client exists, in which case nothing else
			// happens.
			return true;
		}else if (requestCode == RC_UNUSED){
			return true;
		}
		return false;
	}
}
