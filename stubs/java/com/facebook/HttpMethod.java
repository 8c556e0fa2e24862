package com.facebook;

/**
 * Stand-in for the Facebook SDK 3's graph request methods.
 */
public enum HttpMethod {
	GET
}
