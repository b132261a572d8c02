package com.tellatra.kpvz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.Executor;

/**
 * Keeps references to newer platform classes in one place; callers must check
 * Build.VERSION.SDK_INT before calling these methods.
 */
public final class NativePushApiHelper {
    /**
     * NotificationChannel exists only from Android 8 (API 26).
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /** Build-version isolation for Android 8+ notification APIs. */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /** Build-version isolation for Android 9+ biometric prompt APIs. */
    public static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /** Build-version isolation for Android 13+ predictive-back callback APIs. */
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /** Build-version isolation for Android 9+ executor APIs. */
    public static Executor getMainExecutor(MainActivity activity) {
        return activity.getMainExecutor();
    }

    public static void noop() {}
}
