/*
 * Keeps a single process-wide wake lock in a static field. Each acquire method releases any lock
 * still held, creates a new one with the given tag and acquires it. acquirePartial keeps only the
 * CPU running. acquireFull also wakes the screen at full brightness and keeps it on briefly after
 * release. release drops the lock and clears the field.
 */
package com.talrevia.apps.fakecallandchat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

@SuppressLint("Wakelock")
public abstract class WakeLocker {
    private static volatile PowerManager.WakeLock wakeLock;

    synchronized public static void acquirePartial(Context ctx, String LOCK_NAME) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        // Reference counted but acquired once per instance, so a single release() frees it.
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire();
    }

    synchronized public static void acquireFull(Context ctx, String LOCK_NAME) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, LOCK_NAME);
        wakeLock.setReferenceCounted(true);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }
}
