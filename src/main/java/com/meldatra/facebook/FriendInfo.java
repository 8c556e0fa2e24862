package com.meldatra.facebook;

/**
 * Filled from one entry of the me/friends data array.
 */
public class FriendInfo {
	public String fid;//fid
	public String name;//fullname
	public String picUrl;
	public boolean isDefaultPic;
}
