/*
 * Stand-in for the system WebView's feature check: Robolectric's WebView has no Chromium behind
 * it, so this shadow reports the web message listener, which ShadowWebViewCompat provides.
 */
package stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
