package com.facebook;

/**
 * Stand-in for the Facebook SDK 3's login behaviours; the stand-in's login screen serves them all.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
