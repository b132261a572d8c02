/*
 * Stand-in for the system WebView's message channel: Robolectric's WebView runs no page, so this
 * shadow keeps, per WebView, the listener that addWebMessageListener gets with its object name
 * and allowed origins, and postFromPage lets a run play the page.
 */
package stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private static final class Registration {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    /** The page's side of the channel: the app's replies, in order. */
    public static final class Replies extends JavaScriptReplyProxy {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) { messages.add(message); }

        @Override
        public void postMessage(byte[] message) { messages.add(new String(message, StandardCharsets.UTF_8)); }
    }

    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(webView, view -> new HashMap<>())
                .put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    /**
     * Posts a message from a frame of the given origin to the page's object of that name. As in
     * the WebView, the object exists only in frames whose origin an allowed rule matches (exactly,
     * or "*"); elsewhere nothing is delivered. Call on the main thread.
     */
    public static Replies postFromPage(WebView webView, String jsObjectName, String origin,
            boolean isMainFrame, String message) {
        Replies replies = new Replies();
        Registration registration = listeners.getOrDefault(webView, new HashMap<>()).get(jsObjectName);
        if (registration != null && (registration.origins.contains("*") || registration.origins.contains(origin))) {
            registration.listener.onPostMessage(webView, new WebMessageCompat(message), Uri.parse(origin), isMainFrame, replies);
        }
        return replies;
    }

    @Resetter
    public static void reset() {
        listeners.clear();
    }
}
