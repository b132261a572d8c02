/*
 * Runs NativePushService as the push client would and checks what follows. Token refreshes reach
 * the portal, and a push is receipted and shown once. A failed receipt is retried by a scheduled
 * job. Tapping the notification both reports it opened and loads its page, whether the app is
 * running or not.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class NativePushServiceTest {
    private static final String URL = "https://portal.example/cabinet";

    private static NotificationManager notifications() {
        return (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The distributor hands the portal's push for the binding to the app's service. */
    private static Map<String, String> push(String binding) {
        Map<String, String> data = PortalServer.push(binding, URL, "Смена", "Новая смена");
        // A new service instance on each call.
        Robolectric.setupService(NativePushService.class).onMessageReceived(new RemoteMessage(data));
        return data;
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        String binding = AppRun.connect(AppRun.start());
        // The portal now holds the fresh token for the existing binding.
        Robolectric.setupService(NativePushService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", PortalServer.token(binding));
    }

    @Test
    public void pushIsReceiptedAndShownOnce() throws Exception {
        String binding = AppRun.connect(AppRun.start());
        Map<String, String> data = push(binding);
        AppRun.until(() -> shadowOf(notifications()).size() == 1);
        // By the time the notification shows, the RECEIVED receipt is on the portal.
        assertNotNull(PortalServer.receipt(data.get("deliveryId"), "RECEIVED"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        notifications().cancelAll();
        // The same delivery again shows nothing, even with the earlier notification cleared.
        Robolectric.setupService(NativePushService.class).onMessageReceived(new RemoteMessage(data));
        // One looper run with a condition that is already true lets any posted work finish before
        // the count is checked.
        AppRun.until(() -> true);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void failedReceiptIsRetriedByJob() throws Exception {
        String binding = AppRun.connect(AppRun.start());
        JobScheduler scheduler = (JobScheduler) AppRun.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With the portal down the receipt fails; finally restarts it so later tests see it up.
        PortalServer.stop();
        Map<String, String> data;
        try {
            data = push(binding);
            // A failed receipt schedules the retry job.
            AppRun.until(() -> scheduler.getPendingJob(PushDeliveryQueue.JOB_ID) != null);
        } finally {
            PortalServer.start();
        }
        assertNull(PortalServer.receipt(data.get("deliveryId"), "RECEIVED"));
        // The receipt never arrived, and the delivery stays queued.
        assertTrue(PushDeliveryQueue.hasPending(AppRun.app()));

        // The job runs once its 15 s backoff has passed.
        Thread.sleep(scheduler.getPendingJob(PushDeliveryQueue.JOB_ID).getMinLatencyMillis() + 100);
        // The scheduled job is run by hand with null parameters.
        PushDeliveryRetryJob job = Robolectric.setupService(PushDeliveryRetryJob.class);
        job.onStartJob(null);
        AppRun.until(() -> shadowOf(job).getIsJobFinished());
        assertNotNull(PortalServer.receipt(data.get("deliveryId"), "RECEIVED"));
        // After the retry, the notification is shown exactly once.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void notificationTapSendsOpenedAndLoadsUrl() throws Exception {
        AppRun.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity running = controller.get();
        String binding = AppRun.connect(running);
        Map<String, String> first = push(binding);
        AppRun.until(() -> shadowOf(notifications()).size() == 1);
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Moves off the target page so the check below proves the tap loaded it.
        running.webView.loadUrl("https://portal.example/admin-panel");
        // Running app: the tap arrives through onNewIntent.
        controller.newIntent(tap);
        AppRun.until(() -> PortalServer.receipt(first.get("deliveryId"), "OPENED") != null);
        assertEquals(URL, shadowOf(running.webView).getLastLoadedUrl());

        // Not running: the tap starts the app.
        controller.pause().stop().destroy();
        notifications().cancelAll();
        Map<String, String> second = push(binding);
        AppRun.until(() -> shadowOf(notifications()).size() == 1);
        tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Cold start: the tap intent is the launch intent.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppRun.until(() -> PortalServer.receipt(second.get("deliveryId"), "OPENED") != null);
        assertEquals(URL, shadowOf(started.webView).getLastLoadedUrl());
    }
}
