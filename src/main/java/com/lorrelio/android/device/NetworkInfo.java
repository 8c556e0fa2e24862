/*
 * Reports the device's active network as integer codes: its kind (Wi-Fi, Bluetooth, Ethernet or
 * mobile generation), its connection state, and whether it is available or connected. Every query
 * first calls init, which fetches the ConnectivityManager from the current activity once and
 * caches it in a static field that all queries share. Each query returns -1 when no manager can be
 * obtained, so callers must treat -1 as unknown rather than as no network.
 */
package com.lorrelio.android.device;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import com.lorrelio.android.AppContext;

public class NetworkInfo {

	
	/**
	 * Kind codes returned by get_type; -1 also means there is no active network, and get_type
	 * never returns 0.
	 */
	public final static int network_type_error = -1;
	public final static int network_type_none = 0;
	public final static int network_type_wifi = 1;
	public final static int network_type_2g = 2;
	public final static int network_type_3g = 3;
	public final static int network_type_4g = 4;
	public final static int network_type_blue = 5;
	public final static int network_type_wire = 6;
	public final static int network_type_other = 7;
	
	/**
	 * State codes returned by get_state; -1 also covers a lookup that failed.
	 */
	public final static int network_state_error = -1;
	public final static int network_state_disconnected = 0;
	public final static int network_state_connecting = 1;
	public final static int network_state_connected = 2;
	
	/**
	 * Cached once obtained and never reset, so later queries reuse the manager from whichever
	 * activity was current at the first successful lookup.
	 */
	private static ConnectivityManager connectivityManager = null;
	
	/**
	 * Does nothing; init fetches the manager lazily on the first query instead.
	 */
	public final static void initialize(){
		
	}
	
	/**
	 * Returns true once a manager is cached. With no current activity it returns false without
	 * caching anything, so a later call can retry; an exception is printed and also yields false.
	 */
	private final static boolean init(){
		if(connectivityManager==null){
			try{
				Activity currentActivity = AppContext.getCurrentActivity();
				if( currentActivity == null)
					return false;
				connectivityManager = (ConnectivityManager)currentActivity.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			}catch(Exception e){
				System.out.println("get networkinfo fail!");
				e.printStackTrace();
			}
		}
		return connectivityManager!=null;
	}
	
	public final static int get_type(){
		int ret = -1;
		if(init()){
			android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// When there is no active network, ret stays at -1 rather than network_type_none.
			if(info!=null){
				int type = info.getType();
				if(type== ConnectivityManager.TYPE_WIFI){
					ret = network_type_wifi;
				}
				else if(type== ConnectivityManager.TYPE_BLUETOOTH){
					ret = network_type_blue;
				}
				else if(type== ConnectivityManager.TYPE_ETHERNET){
					ret = network_type_wire;
				}		
				else if(type== ConnectivityManager.TYPE_MOBILE){
					// The mobile subtype picks the generation: for example NETWORK_TYPE_LTE gives
					// 4, NETWORK_TYPE_HSPAP gives 3, and an unlisted subtype such as
					// NETWORK_TYPE_UNKNOWN gives 7.
					int subtype = info.getSubtype();
		            switch (subtype) {
		                case TelephonyManager.NETWORK_TYPE_EDGE:
		                case TelephonyManager.NETWORK_TYPE_GPRS:
		                	ret = network_type_2g;
		                    break;
		                case TelephonyManager.NETWORK_TYPE_1xRTT:
		                case TelephonyManager.NETWORK_TYPE_CDMA:
		                case TelephonyManager.NETWORK_TYPE_EVDO_0:
		                case TelephonyManager.NETWORK_TYPE_EVDO_A:
		                case TelephonyManager.NETWORK_TYPE_EVDO_B:
		                case TelephonyManager.NETWORK_TYPE_HSDPA:
		                case TelephonyManager.NETWORK_TYPE_HSPA:
		                case TelephonyManager.NETWORK_TYPE_HSUPA:
		                case TelephonyManager.NETWORK_TYPE_UMTS:
		                case TelephonyManager.NETWORK_TYPE_IDEN:
		                case TelephonyManager.NETWORK_TYPE_EHRPD:
		                case TelephonyManager.NETWORK_TYPE_HSPAP:
		                	ret = network_type_3g;
		                    break;
		                case TelephonyManager.NETWORK_TYPE_LTE:
		                	ret = network_type_4g;
		                    break;
		                default:
		                	ret = network_type_other;
		                    break;
		            }
		           
				}	
				else{
					ret = network_type_other;
		        }
			}
		}
		return ret;
	}

	public final static int get_state(){
		int ret = -1;
		// Any exception while reading the state, including one raised when there is no active
		// network, is printed and leaves ret at -1.
		try{
			if(init()){
				android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				State state = info.getState();
				
				
	            switch (state) {
	                case CONNECTED:
	                	ret = network_state_connected;
	                    break;
	                case CONNECTING:
	                	ret = network_state_connecting;
	                    break;
	                // Disconnecting and suspended networks count as disconnected (0), so only
	                // CONNECTED yields 2.
	                case DISCONNECTED:
	                case DISCONNECTING:
	                case SUSPENDED:
	                	ret = network_state_disconnected;
	                    break;
	                default:
	                	ret = network_state_error;
	                    break;
	            }
			}
		}catch(Exception ex){
			System.out.println("java get sim serial fail!");
			ex.printStackTrace();
		}
        return ret;
	}
	
	/**
	 * Returns 1 if the active network is available and 0 if not; it returns -1 when there is no
	 * manager, no active network, or the call throws.
	 */
	public final static int available(){
		int ret = -1;
		if(init()){
			try{
				android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if(info!=null){
					ret = info.isAvailable()?1:0;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Same tri-state as available but based on isConnected: 1, 0, or -1 when nothing can be read.
	 */
	public final static int connected(){
		int ret = -1;
		if(init()){
			try{
				android.net.NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if(info!=null){
					ret = info.isConnected()?1:0;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return ret;
	}
}
