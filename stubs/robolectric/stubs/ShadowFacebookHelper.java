package stubs;

import com.meldatra.facebook.FacebookHelper;
import com.meldatra.facebook.FriendInfo;
import com.meldatra.facebook.UserProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of FacebookHelper's natives: each call is recorded in Engine.
 */
@Implements(FacebookHelper.class)
public class ShadowFacebookHelper {
	@Implementation
	protected static void nativeStatusChanged(int status, String errDesc, String accessToken) {
		Engine.record("nativeStatusChanged", status, errDesc, accessToken);
	}

	@Implementation
	protected static void nativeObtainProfile(int error, String errorDesc, UserProfile data) {
		Engine.record("nativeObtainProfile", error, errorDesc, data);
	}

	@Implementation
	protected static void nativeObtainFriends(int error, String errorDesc, FriendInfo[] data) {
		Engine.record("nativeObtainFriends", error, errorDesc, data);
	}

	@Implementation
	protected static void nativeInviteFriends(int error, String errorDesc) {
		Engine.record("nativeInviteFriends", error, errorDesc);
	}

	@Implementation
	protected static void nativeSentToFriend(int error, String errorDesc) {
		Engine.record("nativeSentToFriend", error, errorDesc);
	}

	@Implementation
	protected static void nativePublishNewsfeed(int error, String errorDesc) {
		Engine.record("nativePublishNewsfeed", error, errorDesc);
	}

	@Implementation
	protected static void nativePublishPermission(int error, String errorDesc) {
		Engine.record("nativePublishPermission", error, errorDesc);
	}
}
