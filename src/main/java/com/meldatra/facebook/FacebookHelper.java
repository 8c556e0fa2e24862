package com.meldatra.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.lorrelio.android.AppContext;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the Facebook Session to native code. Every result goes to a native* method, with 0 for
 * success and -1 for failure plus an error text. Public methods return 0 once the work is queued,
 * and the real outcome arrives later through the callback.
 */
public class FacebookHelper {
	/**
	 * These request codes tell the permission activity results apart. The results reach the
	 * session only through onActivityResult.
	 */
	public static final int PublishPermissionRequestCode = 2223;
	public static final int OthersPermissionRequestCode = 2224;

	/**
	 * Read permissions requested at login
	 */
	public static final List<String> _permissions = Arrays
			.asList("public_profile", "user_friends");

	/**
	 * initialize overwrites this value. Any session built before initialize uses whatever it holds
	 * then.
	 */
	private static String _appid = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * The hosting activity must forward its results here, or login and permission flows never
	 * finish. This assumes an active session exists.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		Session.getActiveSession().onActivityResult(AppContext.getCurrentActivity(), requestCode, resultCode, data);
	}
  
	private static UserProfile userProfile = null;
	private static FriendInfo[] friendsInfo = null;
	
	/**
	 * Runs a deferred action on the UI thread, but only the first time the session reaches an opened
	 * state. Other states are ignored, so the action never runs after a failed login.
	 */
	static class SessionStatusCallback implements Session.StatusCallback{
		
	    private Runnable mrunnable;

	    public SessionStatusCallback(Runnable runnable){
	    	mrunnable = runnable;
	    }
	    
		public void call(Session session, SessionState state, Exception exception) {
			if(state.isOpened()){
				session.removeCallback(this);
				AppContext.getCurrentActivity().runOnUiThread(mrunnable);
			}
		}
	};
	
	/**
	 * An exception reports status -1 with its text and a null token. Otherwise the mapped state
	 * and the current token are reported.
	 */
	public static Session.StatusCallback stateChangedReceiver = 
			new Session.StatusCallback() {
					    @Override
					    public void call(Session session, SessionState state,
					            Exception exception) {
					    	if (exception != null) {
					    		exception.printStackTrace();
					    		onStatusChanged(-1, exception.toString(), null);
					    	} else {
					    		onStatusChanged(convertStatus(state), null, session.getAccessToken());
					    	} 
					    }
	};

	/**
	 * The codes are 0 created, 1 token loaded, 2 opening, 3 opened or token updated, 5 login
	 * failed and 6 closed. No state yields 4, and any unlisted state yields -1.
	 */
	private static int convertStatus(SessionState state) {
		int ret = -1;
	    switch(state){
	        case CREATED:
	            ret = 0;
	            break;
	        case CREATED_TOKEN_LOADED:
	            ret = 1;
	            break;
	        case OPENING:
	            ret = 2;
	            break;
	        case OPENED:
	        case OPENED_TOKEN_UPDATED:
	            ret = 3;
	            break;
	        case CLOSED_LOGIN_FAILED:
	            ret = 5;
	            break;
	        case CLOSED:
	            ret = 6;
	            break;
	    }
	    return ret;
	}

	public static Session.StatusCallback publishPermissionReceiver = 
			new Session.StatusCallback() {
					    @Override
					    public void call(Session session, SessionState state,
					            Exception exception) {
					    	if (exception != null) {
					    		onPublishPermission(-1, exception.toString());
					    	} else {
					    		onPublishPermission(0, null);
					    	} 
					    }
	};

	/**
	 * Looks for a session in order: the active one, then the cache, then a new one built with
	 * appid. The callback is attached before the session becomes active so its later transitions
	 * are reported.
	 */
	public static int initialize(String appid) {
		_appid = appid;
		int ret = -1;
		
		Session session = Session.getActiveSession();
        if (session == null) {
        	session = Session.openActiveSessionFromCache(AppContext.getCurrentActivity());
        }
        if(session == null){
        	session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
        }
        if (session != null) {
        	session.addCallback(stateChangedReceiver);
        	Session.setActiveSession(session);
        	SessionState state = session.getState();
		       switch(state){
		       	case CREATED:
		       		ret = 0;
		       		break;
		       	case CREATED_TOKEN_LOADED:
		       		// A cached token is reopened with the same read permissions as a normal login,
		       		// without the user tapping login.
		       		Session.OpenRequest openRequest = new Session.OpenRequest(AppContext.getCurrentActivity());
		       		openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		       		openRequest.setPermissions(_permissions);
		       		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		       		session.openForRead(openRequest);
		       		ret = 0;
		       		break;
		       	case OPENING:
		       		ret = 0;
		       		break;
		       	case OPENED:
		       	// An already open session never transitions again, so its status is reported here
		       	// directly.
		       	case OPENED_TOKEN_UPDATED:
		       		//callback: trigger <onStatusChanged>
		       		onStatusChanged(convertStatus(state), null, session.getAccessToken());
		       		ret = 0;
		       		break;
		       	case CLOSED_LOGIN_FAILED:
		       		ret = 0;
		       		break;
		       	case CLOSED:
		       		ret = 0;
					break;
		       }
        }
        return ret;
	}

	/**
	 * Returns -1 when there is no session, otherwise the same codes as convertStatus.
	 */
	public static int getStatus() {
		Session s = Session.getActiveSession();  
		if(s == null){
			return -1;
		}else{
			SessionState state = s.getState();
			return convertStatus(state);
		}
	}

	public static String getAccessToken() {
		Session s = Session.getActiveSession();  
		return s == null ? null : s.getAccessToken();
	}

	public static void onStatusChanged(final int status, final String errDesc, final String accessToken){
		nativeStatusChanged(status, errDesc, accessToken);
	}

	/**
	 * internal login method
	 * @param publishType
	 * @param status_callback
	 */
	static void sessionLoginInternal(final int publishType, final Session.StatusCallback status_callback){
		Session session = Session.getActiveSession();
		if (session != null) {
	        SessionState state = session.getState();
		       if(state.isOpened()){
		    	   String accessToken = session.getAccessToken();
		    	   onStatusChanged(convertStatus(state), null, accessToken);//immediate login , invoke login success callback
		    	   return;
		       }
		}
   		Session.OpenRequest openRequest = new Session.OpenRequest(AppContext.getCurrentActivity());
   		openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
   		openRequest.setPermissions(_permissions);
   		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				
		// Each login builds a fresh session. Callbacks are added before openForRead so the first
		// transitions are not missed.
		session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
		session.addCallback(status_callback);
		session.addCallback(stateChangedReceiver);
		session.openForRead(openRequest);
		Session.setActiveSession(session);
	}
			
	/**
	 * Always returns 0. The login outcome arrives through nativeStatusChanged after the work runs
	 * on the UI thread.
	 */
	public static int sessionLogin(final int publishType){
		AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {	
				Session session = Session.getActiveSession();
				if (session != null) {
			        SessionState state = session.getState();
				       if(state.isOpened()){
				    	   String accessToken = session.getAccessToken();
				    	   onStatusChanged(convertStatus(state), null, accessToken);//immediate login , invoke login success callback
				    	   return;
				       }
				}
		   		Session.OpenRequest openRequest = new Session.OpenRequest(AppContext.getCurrentActivity());
		   		openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		   		openRequest.setPermissions(_permissions);
		   		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						
				session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
				session.addCallback(stateChangedReceiver);
				session.openForRead(openRequest);
				Session.setActiveSession(session);
			}
		});
		return 0;
	}
	
	public static void sessionLogout(){
		AppContext.getCurrentActivity().runOnUiThread(new Runnable() {		
			public void run() {
				Session sess = Session.getActiveSession();
				if(sess != null){
					// This also clears the stored token, so a later initialize cannot reopen it
					// from the cache. The next user's profile and friends are fetched anew.
					sess.closeAndClearTokenInformation();
					userProfile = null;
					friendsInfo = null;
				}
			}
		});
	}

	/**
	 * Returns -1 only without a session. The first call fetches asynchronously. Once a profile is
	 * cached, it is reported at once on the calling thread without a new request.
	 */
	public static int obtainProfile() {
		int ret = 0;
		Session session = Session.getActiveSession();
		if (session == null) {
			ret = -1;
		} else if (userProfile == null) {
			AppContext.getCurrentActivity().runOnUiThread(new Runnable() {	 
				public void run() {
					Bundle args = new Bundle();
					args.putString("fields", "id,name,first_name,middle_name, last_name,gender,link,picture.type(normal)");
					Request req_about_me = new Request(Session.getActiveSession(), "me", args, HttpMethod.GET, obtainProfileReceiver);
					req_about_me.executeAsync();
				}
			});
		} else {
			onObtainProfile(0, null, userProfile);
		}
		return ret;
	}

	public static Request.Callback obtainProfileReceiver = new Request.Callback() {
					    @Override
					    public void onCompleted(Response response) {
					    	GraphObject go = response.getGraphObject(); 
					    	// The graph object is null when the request failed
					    	if (go != null) {
					    		Log.i("self.detail", go.toString());
					    	}
					    	JSONObject json;
					    	FacebookRequestError error = response.getError();
					    	// The error is checked before go is used, because go is null when the
					    	// request failed.
					    	if(error != null){
					    		onObtainProfile(-1, error.toString(), null);
					    	}else{
					    		try {
					    			// The profile is cached only once it is filled, so a partly filled
					    			// profile is never reused.
					    			UserProfile profile = new UserProfile();
					    			json = go.getInnerJSONObject();
					    			profile.fid = json.getString("id"); 
					    			profile.name = json.getString("name"); 
					    			profile.firstName = json.getString("first_name");
					    			// last_name is optional and becomes an empty string. Any other
					    			// missing field throws and fails the whole profile with -1.
					    			profile.lastName = json.has("last_name") ? json.getString("last_name") : "";
					    			profile.gender = json.getString("gender");
					    			JSONObject json_picture = json.getJSONObject("picture"); 
					    			json_picture = json_picture.getJSONObject("data"); 
					    			profile.picUrl = json_picture.getString("url");
					    			// is_silhouette is true when the user has no picture of their
					    			// own set.
					    			profile.isDefaultPic = json_picture.getBoolean("is_silhouette");
					    			
					    			profile.link = json.getString("link");

					    			userProfile = profile;
					    			onObtainProfile(0, null, userProfile);
								} catch (JSONException e) {
									e.printStackTrace();
									userProfile = null;
									onObtainProfile(-1, e.toString(), null);
								}
					    	}
					    }
	};
	
	/**
	 * Same caching rule as obtainProfile, applied to the friend list.
	 */
	public static int obtainFriends() {
		int ret = 0;
		Session session = Session.getActiveSession();
		if (session == null) {
			ret = -1;
		} else if (friendsInfo == null) {			
			AppContext.getCurrentActivity().runOnUiThread(new Runnable() {			
				public void run() {
					Bundle args = new Bundle();
					args.putString("fields", "id, name, picture.type(normal)");
					Request req_about_friends = new Request(Session.getActiveSession(), "me/friends", args, HttpMethod.GET, obtainFriendReceiver);
					req_about_friends.executeAsync();
				}
			});
		} else {
			onObtainFriends(0, null, friendsInfo);
		}
		return ret;
	}
	
	public static Request.Callback obtainFriendReceiver = new Request.Callback() {
					    @Override
					    public void onCompleted(Response response) {
					    	GraphObject go = response.getGraphObject();
					    	// The graph object is null when the request failed
					    	JSONObject json = go != null ? go.getInnerJSONObject() : null;
					    	if (go != null) {
					    		Log.i("friends.detail", go.toString());
					    	}
					    	FacebookRequestError error = response.getError();
					    	
					    	if(error != null){
								onObtainFriends(-1, error.toString(), null);
					    	}else{					    		
					    		try {
									JSONArray json_data = json.getJSONArray("data");
									
									int n = json_data.length();
									// The array is sized to the response and cached once it is filled.
									// An empty data array is reported as success with zero friends.
									FriendInfo[] friends=new FriendInfo[n];
									for(int i = 0; i < n; i++){						    		
										JSONObject json_friend = json_data.getJSONObject(i);
										FriendInfo friend = new FriendInfo();
										friend.fid = json_friend.getString("id"); 
										friend.name = json_friend.getString("name");
										JSONObject json_picture = json_friend.getJSONObject("picture"); 
										json_picture = json_picture.getJSONObject("data"); 
										friend.picUrl = json_picture.getString("url");
										friend.isDefaultPic = json_picture.getBoolean("is_silhouette");
										 
										friends[i] = friend;
									}
									friendsInfo = friends;
					    			onObtainFriends(0, null, friendsInfo);
					    			
								} catch (JSONException e) {
									e.printStackTrace();
									// A failure on any entry discards the whole list, so the next
									// call requests it again.
									friendsInfo = null;
									onObtainFriends(-1, e.toString(), null);
								}
					    	}
					    	
					    }
					};

	public static void onObtainProfile(int error, String errorDesc, UserProfile data){
		nativeObtainProfile(error, errorDesc, data);
	};

	public static void onObtainFriends(int error, String errorDesc, FriendInfo data[]){
		nativeObtainFriends(error, errorDesc, data);
	};

	/**
	 * Returns -1 without a session. The dialog opens on the UI thread, and its outcome goes to
	 * nativeInviteFriends.
	 */
	public static int inviteFriends(final String title,
            final String msg) {

		
		Session session = Session.getActiveSession();
		if (session == null) {
			return -1;
		}
		
		final Bundle params = new Bundle(); 
		params.putString("message",msg);
		params.putString("title",title);
		
		// Only request non-users as audiences
		params.putString("filters", "app_non_users");//Opens a dialog with a list of the current user's non-app-using friends to invite.

		AppContext.getCurrentActivity().runOnUiThread(new Runnable() {			
			public void run() {
				WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder (AppContext.getCurrentActivity(),Session.getActiveSession(), params).setOnCompleteListener(inviteFriendsReceiver).build();
		        requestsDialog.show();
			}
		});
		
		return 0;
	}
	
	public static WebDialog.OnCompleteListener inviteFriendsReceiver = 
			new WebDialog.OnCompleteListener() {
					    
						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
			                // A dialog the user closes arrives as a FacebookException, so it
			                // reports -1.
			                if (error == null) {								
								onInviteFriends(0, null);
			                } else {
								onInviteFriends(-1, error.toString());
			                }
						}

				};	
	public static void onInviteFriends(int error, String errorDesc){
		nativeInviteFriends(error, errorDesc);
	}
	
	/**
	 * Shows the request dialog with the recipient preset to fid, instead of a friend picker.
	 */
	public static int sendToFriend(final String fid,
            final String title,
            final String msg) {
		Session session = Session.getActiveSession();
		if (session == null) return -1;
		final Bundle params = new Bundle(); 
		params.putString("message",msg);
		params.putString("title",title);

		AppContext.getCurrentActivity().runOnUiThread(new Runnable() {			
			public void run() {
		        WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder (AppContext.getCurrentActivity(),
		                Session.getActiveSession(),
		                params)   
		                .setOnCompleteListener(sentToFriendReceiver)
		                .setTo(fid)
		                .build();
		        requestsDialog.show();
			}
		});
		
		return 0;
	}

	public static WebDialog.OnCompleteListener sentToFriendReceiver = 
			new WebDialog.OnCompleteListener(){

				@Override
				public void onComplete(Bundle values,
						FacebookException error) {
	                if (error == null) {
						onSentToFriend(0, null);
	                } else {
						onSentToFriend(-1, error.toString());
	                }
				}
				
	};
	public static void onSentToFriend(int error, String errorDesc){
		nativeSentToFriend(error, errorDesc);
	}

	/**
	 * Returns -1 only when no session exists. A session that exists but is not open is logged in
	 * first, and the dialog is shown after it opens.
	 */
	public static int publishNewsfeed(
        String name,
        String caption,
        String description,
        String link,
        String picture) {
		Session session = Session.getActiveSession();
		if (session == null) return -1;
		final Bundle params = new Bundle(); 
		params.putString("name",name);
		params.putString("caption",caption);
		params.putString("description",description);
		params.putString("link",link);
		params.putString("picture",picture);

		AppContext.getCurrentActivity().runOnUiThread(new Runnable() {			
				public void run() {
			          // Read again on the UI thread, because the active session may have changed
			          // since the check above.
			          Session session = Session.getActiveSession(); 
		            if (session.isOpened()) {
		              WebDialog feedDialog = new WebDialog.FeedDialogBuilder (AppContext.getCurrentActivity(), session, params)
		                  .setOnCompleteListener(publishNewsfeedReceiver).build();
		              feedDialog.show();
		            } else {
		            	// The dialog is built inside the deferred action so it uses the session
		            	// that has just opened.
		            	Session.StatusCallback status_callback =  new SessionStatusCallback(new Runnable() {			
		    				public void run() {
				            	WebDialog feedDialog = new WebDialog.FeedDialogBuilder (AppContext.getCurrentActivity(), Session.getActiveSession(), params)
								.setOnCompleteListener(publishNewsfeedReceiver).build();
							    feedDialog.show();
		    				}
		    			});
		                sessionLoginInternal(0, status_callback);
		            }
				}
		});
		return 0;
	}
	
	public static WebDialog.OnCompleteListener publishNewsfeedReceiver = 
			new WebDialog.OnCompleteListener(){

				@Override
				public void onComplete(Bundle values,
						FacebookException error) {
					if (error == null) {
						onPublishNewsfeed(0, null);
					} else {
						onPublishNewsfeed(-1, error.toString());
					}
				}
				
	};
	public static void onPublishNewsfeed(int error, String errorDesc){
		nativePublishNewsfeed(error, errorDesc);
	}

	/**
	 * Returns 0 once the request is issued. The grant or refusal arrives through
	 * publishPermissionReceiver after onActivityResult forwards code 2223.
	 */
	public static int requestPublishPermission(){
		int ret = 0;
		Session session  = Session.getActiveSession();
	    if (session != null) {
	       session.requestNewPublishPermissions(new Session.NewPermissionsRequest(AppContext.getCurrentActivity(), "publish_actions").setRequestCode(FacebookHelper.PublishPermissionRequestCode).setCallback(publishPermissionReceiver));
	    } else {
	       ret = -1;
	    }
		return ret;
	}
	
	public static void requestPermission(String permission){
		Session session  = Session.getActiveSession();
		if (session != null) {
			session.requestNewReadPermissions(new Session.NewPermissionsRequest(AppContext.getCurrentActivity(), permission).setRequestCode(FacebookHelper.OthersPermissionRequestCode).setCallback(stateChangedReceiver));
		}
	}

	/**
	 * Returns false when there is no session or its permission list is null.
	 */
	public static boolean existsPermission(String permission){
		Session session  = Session.getActiveSession();
		return  session != null && session.getPermissions() != null && session.getPermissions().contains(permission);
	}
	
	public static void onPublishPermission(int error, String errorDesc){
		nativePublishPermission(error, errorDesc);
	}
	
	/**
	 * These are bound to native code by name and signature, so renaming any of them or changing
	 * their parameters breaks the binding.
	 */
	public static native void nativeStatusChanged(int status, String errDesc, String accessToken);
	public static native void nativeObtainProfile(int error,String errorDesc,UserProfile data);
	public static native void nativeObtainFriends(int error,String errorDesc,FriendInfo data[]);
	public static native void nativeInviteFriends(int error, String errorDesc);
	public static native void nativeSentToFriend(int error, String errorDesc);
	public static native void nativePublishNewsfeed(int error, String errorDesc);
	public static native void nativePublishPermission(int error, String errorDesc);
}
