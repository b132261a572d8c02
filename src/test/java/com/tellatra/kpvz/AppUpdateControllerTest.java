/*
 * Drives MainActivity's update controls as a user would and reads the outcome from the status
 * text, button label, dialogs and started activities. Each test starts from AppRun.install and
 * polls with AppRun.until, since checks and downloads finish in the background. PortalServer.feed
 * changes what the next check or download sees.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PortalServer;
import stubs.ShadowApkPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateControllerTest {
    private static final String OFFERED = "Доступна версия 1.0.1.";
    private static final String READY = "Версия 1.0.1 готова. Данные и вход сохранятся.";
    /**
     * REFUSED covers both a file that differs from the feed and a wrong signer, as the two halves
     * of downloadFailingVerificationIsOfferedAgain show.
     */
    private static final String REFUSED = "Не удалось загрузить или проверить обновление. Нажмите, чтобы повторить.";

    @Before
    public void install() throws Exception {
        AppRun.install();
    }

    private static String status(MainActivity activity) {
        return activity.updateStatus.getText().toString();
    }

    /**
     * startsWith, since the offer line can carry more text; only checkWaitsWhileAutoDownloadIsOff
     * pins it exactly.
     */
    private static MainActivity offered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> status(activity).startsWith(OFFERED));
        return activity;
    }

    /** An unmetered Wi-Fi network that Android has validated. */
    private static void wifi() {
        ConnectivityManager manager = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the legacy NetworkInfo and the network capabilities are set, so either way of
        // asking sees validated Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void checkOffersOnlyNewerVersion() {
        offered();
        // With version code 1 and name 1.0.0 the feed offers nothing newer, so a fresh activity
        // reports the latest version installed.
        PortalServer.feed("ru.kpvz.team", 1, "1.0.0", new File("target/update.apk"));
        MainActivity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> status(current).equals("Установлена последняя версия приложения."));
    }

    @Test
    public void downloadVerifiesThenInstalls() {
        MainActivity activity = offered();
        // The first click downloads; READY appears only after the file has passed verification.
        activity.updateButton.performClick();
        AppRun.until(() -> status(activity).equals(READY));

        // Without permission to install packages, the click shows a dialog and starts nothing.
        activity.updateButton.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Once installs are allowed, the same click hands the file to the system installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.updateButton.performClick();
        AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The file goes out as a content URI under the updates authority.
        assertTrue(installer.getDataString().startsWith("content://ru.kpvz.team.updates/"));
    }

    @Test
    public void downloadFailingVerificationIsOfferedAgain() {
        MainActivity activity = offered();
        // Another file than the one the feed announced.
        PortalServer.feed("ru.kpvz.team", 2, "1.0.1", new File("target/kpvz.apk"));
        activity.updateButton.performClick();
        AppRun.until(() -> status(activity).equals(REFUSED));
        // After a refused file the button offers a retry.
        assertEquals("Повторить загрузку", activity.updateButton.getText().toString());

        // The announced file, signed by another key than the installed app.
        PortalServer.feed("ru.kpvz.team", 2, "1.0.1", new File("target/update.apk"));
        // The file now matches the feed, so only the signer differs, and verification still fails.
        ShadowApkPackageManager.setInstalledSigners(activity, new Signature("0123456789abcdef"));
        activity.updateButton.performClick();
        // Checked before any looper run: the click alone switches the status to downloading.
        assertTrue(status(activity).startsWith("Загружаю"));
        AppRun.until(() -> status(activity).equals(REFUSED));
    }

    @Test
    public void checkDownloadsByItselfOnWifi() {
        // Set before the activity exists, so its first check already sees Wi-Fi.
        wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh install has auto-download on.
        assertTrue(activity.autoDownload.isChecked());
        AppRun.until(() -> status(activity).equals(READY));
    }

    @Test
    public void checkWaitsWhileAutoDownloadIsOff() {
        // Unticking writes the choice through the listener; the next activity reads it back when
        // it is created.
        offered().autoDownload.performClick();
        wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.autoDownload.isChecked());
        AppRun.until(() -> status(activity).startsWith(OFFERED));
        // The exact match shows the check stopped at the offer instead of downloading.
        assertEquals(OFFERED, status(activity));
    }
}
