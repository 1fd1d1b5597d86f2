/*
 * Keeps at most one partial CPU wake lock in a static field that every caller in the process
 * shares. acquireCpuWakeLock creates and takes a lock only when none is held, and release lets it
 * go and clears the field so that a later acquire makes a new one.
 */
package com.gartalin.filebrowser;

import android.content.Context;
import android.os.PowerManager;

/**
 * The partial wake lock that keeps the CPU running while a copy runs.
 */
class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	static void acquireCpuWakeLock(Context context) {
		// A second acquire while a lock is held does nothing, so one release ends the hold no
		// matter how many acquires came before it.
		if (sCpuWakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileBrowser:copy");
		sCpuWakeLock.acquire();
	}

	/** Called more than once for one copy; does nothing when no lock is held. */
	static void release() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
