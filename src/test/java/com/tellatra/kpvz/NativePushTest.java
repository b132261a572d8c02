/*
 * Calls NativePush's static helpers directly, passing lambdas as the Transport so each test
 * decides the portal's answer. It covers which URLs the app will load and how the self-test status
 * becomes text. It also checks which receipt failures are retried, how the registration key
 * follows the session, when registration is refused, and how displayed deliveries are recorded and
 * capped.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest {
    private final Context context = AppRun.app();

    /**
     * Binds for SESSION and returns the binding id NativePush stored.
     */
    private String bound() {
        NativePush.bind(context, AppRun.SESSION);
        return NativePush.prefs(context).getString("bindingId", "");
    }

    private NativePush.ReceiptResult receipt(String binding, NativePush.Transport transport) {
        return NativePush.receiptResult(context, "d1", binding, "RECEIVED", transport);
    }

    /**
     * A transport that fails every call with this HTTP status.
     */
    private static NativePush.Transport status(int status) {
        return (path, body, web) -> { throw new NativePush.ResponseException(status); };
    }

    @Test
    public void safeUrlTakesOnlyThePortalsPages() {
        assertTrue(NativePush.safeUrl("https://portal.example/cabinet"));
        assertTrue(NativePush.safeUrl("https://portal.example:443/admin-panel"));
        assertTrue(NativePush.safeUrl("https://portal.example/partner-panel"));
        assertFalse(NativePush.safeUrl("https://portal.example/cabinet/"));
        assertFalse(NativePush.safeUrl("http://portal.example/cabinet"));
        assertFalse(NativePush.safeUrl("https://other.example/cabinet"));
        assertFalse(NativePush.safeUrl("https://user@portal.example/cabinet"));
        assertFalse(NativePush.safeUrl("https://portal.example:8443/cabinet"));
        assertFalse(NativePush.safeUrl(null));
    }

    @Test
    public void testStatusTextPrefersOpenedThenReceivedThenStatus() throws Exception {
        JSONObject status = new JSONObject().put("status", "ACCEPTED").put("receivedAt", "t1").put("openedAt", "t2");
        assertTrue(NativePush.testStatusText(status).contains("получено и открыто"));
        // JSONObject.NULL counts as absent.
        status.put("openedAt", JSONObject.NULL);
        assertTrue(NativePush.testStatusText(status).startsWith("Телефон подтвердил получение."));
        status.put("receivedAt", JSONObject.NULL);
        assertTrue(NativePush.testStatusText(status).startsWith("RuStore принял тест."));
        // With no fields at all, the text says no confirmation has come yet.
        assertTrue(NativePush.testStatusText(new JSONObject()).startsWith("Подтверждение доставки пока не получено."));
    }

    @Test
    public void receiptResultRetriesOnlyPassingFaults() throws Exception {
        String binding = bound();
        assertEquals(NativePush.ReceiptResult.ALLOW, receipt(binding, (path, body, web) -> new JSONObject().put("allowDisplay", true)));
        assertEquals(NativePush.ReceiptResult.DENIED, receipt(binding, (path, body, web) -> new JSONObject().put("allowDisplay", false)));
        assertEquals(NativePush.ReceiptResult.RETRY, receipt(binding, status(408)));
        assertEquals(NativePush.ReceiptResult.RETRY, receipt(binding, status(429)));
        assertEquals(NativePush.ReceiptResult.RETRY, receipt(binding, status(503)));
        assertEquals(NativePush.ReceiptResult.RETRY, receipt(binding, (path, body, web) -> { throw new IOException("offline"); }));
        assertEquals(NativePush.ReceiptResult.DENIED, receipt(binding, status(404)));
        NativePush.clearBinding(context);
        assertEquals(NativePush.ReceiptResult.DENIED, receipt(binding, status(503)));
    }

    @Test
    public void accountKeyFollowsTheSession() {
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records each call's path and bindingId so the unregister can be seen.
        NativePush.Transport transport = (path, body, web) -> { sent.add(path + " " + body.getString("bindingId")); return new JSONObject(); };
        String key = NativePush.synchronizeAccount(context, AppRun.SESSION, transport);
        // null means registration went ahead and a binding was stored.
        assertNull(NativePush.prepareRegistration(context, AppRun.SESSION, key, true));
        String binding = NativePush.prefs(context).getString("bindingId", "");
        assertEquals(key, NativePush.synchronizeAccount(context, AppRun.SESSION, transport));

        String other = NativePush.synchronizeAccount(context, "cd".repeat(32), transport);
        assertNotEquals(key, other);
        assertFalse(NativePush.prefs(context).contains("bindingId"));
        AppRun.until(() -> sent.contains("unregister " + binding));
    }

    @Test
    public void prepareRegistrationNeedsKeyAndUnlock() {
        String key = NativePush.synchronizeAccount(context, AppRun.SESSION, (path, body, web) -> new JSONObject());
        assertEquals("signed_out", NativePush.prepareRegistration(context, AppRun.SESSION, "other", true));
        assertEquals("signed_out", NativePush.prepareRegistration(context, "cd".repeat(32), key, true));
        assertEquals("device_locked", NativePush.prepareRegistration(context, AppRun.SESSION, key, false));
        assertFalse(NativePush.prefs(context).contains("bindingId"));
        assertNull(NativePush.prepareRegistration(context, AppRun.SESSION, key, true));
        assertTrue(NativePush.currentBinding(context, NativePush.prefs(context).getString("bindingId", "")));
    }

    @Test
    public void claimDisplayOncePerDeliveryWithinTheCap() {
        String binding = bound();
        long now = System.currentTimeMillis();
        // Seeds one record of another binding, one three days old, one stored as a string, and
        // 9998 current ones.
        SharedPreferences.Editor seed = NativePush.prefs(context).edit()
                .putLong("displayed:other:d0", now)
                .putLong("displayed:" + binding + ":expired", now - 3L * 24 * 60 * 60 * 1000)
                .putString("displayed:" + binding + ":text", "shown");
        for (int i = 0; i < 9998; i++) seed.putLong("displayed:" + binding + ":live" + i, now);
        // commit writes synchronously, so the claims below see the seed.
        seed.commit();

        assertTrue(NativePush.claimDisplay(context, binding, "d1"));
        // A second claim of the same delivery is refused.
        assertFalse(NativePush.claimDisplay(context, binding, "d1"));
        SharedPreferences preferences = NativePush.prefs(context);
        // The first claim pruned the other binding's record, the old one and the non-number one.
        assertFalse(preferences.contains("displayed:other:d0"));
        assertFalse(preferences.contains("displayed:" + binding + ":expired"));
        assertFalse(preferences.contains("displayed:" + binding + ":text"));
        // 9998 live records and d1 leave room for one more.
        assertTrue(NativePush.claimDisplay(context, binding, "d2"));
        // 9998 + d1 + d2 makes 10000 records, so d3 is over the cap.
        assertFalse(NativePush.claimDisplay(context, binding, "d3"));
    }
}
