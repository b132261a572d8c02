/*
 * Robolectric tests of PushDeliveryQueue's admission rules and its retry schedule, run against a
 * transport that always fails. Before each test, notification permission is granted and
 * NativePush.bind records a binding whose id goes into every message. Queued entries are read
 * straight from the queue's preferences under the key binding + ":" + delivery id. The offline
 * transport records each delivery id before it throws, so the size of sent counts send attempts.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDeliveryQueueTest {
    private final Context context = AppRun.app();
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * The id is recorded before the IOException, so every attempt is counted even though none
     * succeeds.
     */
    private final NativePush.Transport offline = (path, body, web) -> {
        sent.add(body.getString("deliveryId"));
        throw new IOException("offline");
    };
    private String binding;

    @Before
    public void bind() {
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativePush.bind(context, AppRun.SESSION);
        // This is the binding id that bind stored; data() puts it in each message so enqueue sees
        // the message as addressed to this device.
        binding = NativePush.prefs(context).getString("bindingId", "");
    }

    private static Map<String, String> data(String binding, String delivery, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("bindingId", binding);
        data.put("deliveryId", delivery);
        data.put("url", url);
        data.put("title", "Смена");
        data.put("body", "Новая смена");
        return data;
    }

    private boolean enqueue(String delivery) {
        // Every helper message uses the portal cabinet URL and time 1000 ms, so entries differ
        // only by delivery id.
        return PushDeliveryQueue.enqueue(context, data(binding, delivery, "https://portal.example/cabinet"), 1_000L);
    }

    private JSONObject stored(String delivery) throws Exception {
        // A missing entry reads as "{}", so getLong on it throws instead of returning a stale
        // value.
        return new JSONObject(PushDeliveryQueue.prefs(context).getString(binding + ":" + delivery, "{}"));
    }

    @Test
    public void enqueueRefusesWhatCannotBeShown() {
        assertTrue(enqueue("d0"));
        // The same message on another host's URL is refused.
        assertFalse(PushDeliveryQueue.enqueue(context, data(binding, "d1", "https://other.example/cabinet"), 1_000L));
        assertFalse(PushDeliveryQueue.enqueue(context, data("other", "d1", "https://portal.example/cabinet"), 1_000L));
        // A delivery already claimed for display is not queued again.
        NativePush.claimDisplay(context, binding, "shown");
        assertFalse(enqueue("shown"));
        // The loop starts at 1 because d0 already holds a slot, so it fills the queue to
        // MAX_PENDING entries before "full" is tried.
        for (int i = 1; i < PushDeliveryQueue.MAX_PENDING; i++) assertTrue(enqueue("d" + i));
        assertFalse(enqueue("full"));
        shadowOf(AppRun.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(enqueue("denied"));
    }

    @Test
    public void drainBacksOffToTheCapAndDropsAfterMaxAttempts() throws Exception {
        assertTrue(enqueue("d1"));
        long now = 1_000L;
        // Seconds added to nextAt after each failed attempt: doubling from 15 and capped at 300.
        // For example, the first failure at 1000 ms sets nextAt to 1000 + 15000 = 16000.
        for (long wait : new long[]{15, 30, 60, 120, 240, 300}) {
            long due = now;
            // The job running the last attempt is stopped once that receipt has failed.
            PushDeliveryQueue.drain(context, offline, () -> due, () -> sent.size() < PushDeliveryQueue.MAX_ATTEMPTS, (c, p) -> {});
            now += wait * 1000;
            // nextAt is still written after the final failure; the entry is only dropped on the
            // next due drain.
            assertEquals(now, stored("d1").getLong("nextAt"));
            long early = now - 1;
            // A drain 1 ms before nextAt must not send; otherwise sent would outgrow the count
            // checked below.
            PushDeliveryQueue.drain(context, offline, () -> early, () -> true, (c, p) -> {});
        }
        // Only the six due drains send, so this holds when MAX_ATTEMPTS equals the loop's six
        // attempts.
        assertEquals(PushDeliveryQueue.MAX_ATTEMPTS, sent.size());
        long last = now;
        // Once it is due after the last attempt, the entry is removed without another send.
        PushDeliveryQueue.drain(context, offline, () -> last, () -> true, (c, p) -> {});
        assertEquals(PushDeliveryQueue.MAX_ATTEMPTS, sent.size());
        assertFalse(PushDeliveryQueue.prefs(context).contains(binding + ":d1"));
    }
}
