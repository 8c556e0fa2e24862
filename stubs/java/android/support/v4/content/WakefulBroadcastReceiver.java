/*
 * Like the library, ties each started service to a 60-second partial wake lock whose id rides in
 * the intent until completeWakefulIntent releases it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Stand-in for support-v4's WakefulBroadcastReceiver (served only as an AAR): starts a service
 * while holding a partial wake lock, which completeWakefulIntent releases when the service is done.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
	private static int nextId = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName component = context.startService(intent);
			if (component == null) {
				return null;
			}
			PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + component.flattenToShortString());
			lock.setReferenceCounted(false);
			lock.acquire(60 * 1000);
			wakeLocks.put(id, lock);
			return component;
		}
	}

	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.get(id);
			if (lock != null) {
				lock.release();
				wakeLocks.remove(id);
			}
			return true;
		}
	}
}
