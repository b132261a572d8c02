package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;
import stubs.ShadowWebViewCompat;

/** Runs the app as its users do: from MainActivity, against the portal stand-in. */
final class AppRun {
    static final String SESSION = "ab".repeat(32);

    private AppRun() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The portal is up, the app is installed signed and may notify. */
    static void install() throws Exception {
        AppHost.install(app());
    }

    static MainActivity start() throws Exception {
        install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The portal page posts to the KPVZNativePush object; the app's replies come in order. */
    static List<String> page(MainActivity activity, String message) {
        return ShadowWebViewCompat.postFromPage(activity.webView, "KPVZNativePush", "https://portal.example", true, message).messages;
    }

    static String account(MainActivity activity) throws Exception {
        List<String> replies = page(activity, "{\"action\":\"account\",\"session\":\"" + SESSION + "\",\"requestId\":\"r1\"}");
        return new JSONObject(replies.get(0)).getString("registrationKey");
    }

    /** The page's "register" with that key; waits for and returns the one answer. */
    static String register(MainActivity activity, String key) {
        List<String> replies = page(activity, "{\"action\":\"register\",\"session\":\"" + SESSION + "\",\"registrationKey\":\"" + key + "\"}");
        until(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** Signs the page in and connects push; returns the binding. */
    static String connect(MainActivity activity) throws Exception {
        assertEquals("{\"status\":\"connected\"}", register(activity, account(activity)));
        return NativePush.prefs(activity).getString("bindingId", "");
    }
}
