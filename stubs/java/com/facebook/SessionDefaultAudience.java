package com.facebook;

/**
 * Stand-in for the Facebook SDK 3's audience of what the app posts.
 */
public enum SessionDefaultAudience {
	FRIENDS
}
