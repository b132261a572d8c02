/*
 * Checks MainActivity's own behaviour: the first page and WebView settings, the update controls,
 * where links go, back navigation, and the push self-test status from request to confirmed
 * receipt.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsPortalAndShowsUpdateControls() throws Exception {
        MainActivity activity = AppRun.start();
        // With no intent data, the launch URL from resources loads.
        assertEquals("https://portal.example/cabinet", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // The update check ends in the background, hence the poll.
        AppRun.until(() -> activity.updateStatus.getText().toString().startsWith("Доступна версия 1.0.1."));
        assertEquals("Скачать обновление", activity.updateButton.getText().toString());
        assertEquals("Автозагрузка по Wi-Fi", activity.autoDownload.getText().toString());
    }

    @Test
    public void linksOffThePortalGoToTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The portal host and a review address stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/admin-panel"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://kpvz-review.vendor.example/app"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host is handed to the system as ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/page", view.getDataString());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's WebView loads no page: the history is what the page's loads would add.
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/cabinet");
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/admin-panel");
        // The first back steps to the previous entry; with nothing left, the next one finishes.
        activity.onBackPressed();
        assertEquals("https://portal.example/cabinet", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selfTestShowsAcceptedThenReceived() throws Exception {
        AppRun.install();
        // The controller is kept so the test can pause and resume later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppRun.connect(activity);
        activity.selfTestButton.performClick();
        // This first status means the push service accepted the test, before any receipt from the
        // phone.
        AppRun.until(() -> activity.selfTestStatus.getText().toString().startsWith("RuStore принял тест."));

        // Delivers to the service the message the portal last sent, as the push client would.
        Robolectric.setupService(NativePushService.class).onMessageReceived(new RemoteMessage(PortalServer.lastSent()));
        AppRun.until(() -> PortalServer.receipt(PortalServer.lastSent().get("deliveryId"), "RECEIVED") != null);
        // The resume re-reads the self-test status, which now shows the phone's receipt.
        controller.pause().resume();
        AppRun.until(() -> activity.selfTestStatus.getText().toString().startsWith("Телефон подтвердил получение."));
    }
}
