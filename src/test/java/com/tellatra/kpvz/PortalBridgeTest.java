/*
 * Talks to the app the way the portal page does, through messages to its bridge object. It checks
 * account setup, registration, logout and the locked-device path.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import ru.rustore.sdk.pushclient.RuStorePushClient;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PortalBridgeTest {
    @Test
    public void accountThenRegisterConnects() throws Exception {
        MainActivity activity = AppRun.start();
        List<String> replies = AppRun.page(activity, "{\"action\":\"account\",\"session\":\"" + AppRun.SESSION + "\",\"requestId\":\"r1\"}");
        JSONObject ready = new JSONObject(replies.get(0));
        assertEquals("account_ready", ready.getString("status"));
        // The reply echoes the page's requestId.
        assertEquals("r1", ready.getString("requestId"));
        String key = ready.getString("registrationKey");
        // Asking again for the same session returns the same key.
        assertEquals(key, AppRun.account(activity));

        // A key the app did not issue is refused as signed_out.
        assertEquals("{\"status\":\"signed_out\"}", AppRun.register(activity, "another-key"));
        assertEquals("{\"status\":\"connected\"}", AppRun.register(activity, key));
        String[] token = new String[1];
        // The push client's token must be what the portal holds for the new binding.
        RuStorePushClient.INSTANCE.getToken().addOnSuccessListener(value -> token[0] = value);
        assertEquals(token[0], PortalServer.token(NativePush.prefs(activity).getString("bindingId", "")));
    }

    @Test
    public void logoutSignsOutAndUnregisters() throws Exception {
        MainActivity activity = AppRun.start();
        String binding = AppRun.connect(activity);
        List<String> replies = AppRun.page(activity, "{\"action\":\"logout\",\"requestId\":\"r2\"}");
        // Logout answers at once; unregistering the binding finishes later, hence the poll.
        assertEquals("{\"status\":\"signed_out\",\"requestId\":\"r2\"}", replies.get(0));
        AppRun.until(() -> PortalServer.token(binding) == null);
    }

    @Test
    public void lockedAppRegistersOnlyAfterBiometricPrompt() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) AppRun.app().getSystemService(Context.KEYGUARD_SERVICE);
        // A secure lock screen makes the activity start locked.
        shadowOf(keyguard).setIsDeviceSecure(true);
        MainActivity activity = AppRun.start();
        String key = AppRun.account(activity);
        assertEquals("device_locked", new JSONObject(AppRun.register(activity, key)).getString("status"));

        // Completes the open prompt; the idle then runs its callback on the main thread, which
        // unlocks the app.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppRun.until(() -> true);
        assertEquals("{\"status\":\"connected\"}", AppRun.register(activity, key));
    }
}
