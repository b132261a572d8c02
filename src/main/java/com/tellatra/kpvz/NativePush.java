/*
 * Bridges a web page on one fixed origin to native push registration. The page posts JSON messages
 * to the listener that install attaches, and the listener answers account, register, logout and
 * lock-state requests. Registration state lives in one private SharedPreferences file: session,
 * binding id, device id, secret, token and registration key. The methods that change it
 * synchronize on the class, so async work can capture a bindingId and later compare it through
 * currentBinding to detect a logout or rebind in between. All HTTP goes through post under
 * /public/native-push/, mostly on a single-thread executor, so requests run in submission order.
 */
package com.tellatra.kpvz;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.rustore.sdk.pushclient.RuStorePushClient;

final class NativePush {
    /**
     * Receives a user-facing message; the self-test methods invoke it from the IO executor thread,
     * not the UI thread.
     */
    interface StatusCallback { void result(String state); }
    /**
     * Serves both as the only origin the listener accepts and as the base of every request URL.
     */
    private static final String ORIGIN = "https://portal.example";
    /**
     * One worker thread, so queued registrations, receipts and self-tests run strictly one after
     * another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Registration and self-test are offered only when the running package name matches this exact
     * value.
     */
    static boolean supported(Context context) { return "ru.kpvz.team".equals(context.getPackageName()); }
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("native_push", Context.MODE_PRIVATE); }
    /**
     * Returns false when there is no NotificationManager, or on Android 8+ when the kpvz_updates
     * channel exists and is switched off; a channel that does not exist yet blocks nothing.
     * Otherwise app-level enablement is checked on 7+ and the POST_NOTIFICATIONS grant on 13+.
     * Example: Android 11, notifications enabled, no channel yet, gives true.
     */
    static boolean permission(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("kpvz_updates") != null && manager.getNotificationChannel("kpvz_updates").getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Lets the account, registration and receipt logic send through something other than the
     * static post; web is the page session and goes out as a header only when non-empty.
     */
    interface Transport {
        JSONObject post(String path, JSONObject body, String web) throws Exception;
    }

    /**
     * Queried each time a message is handled, so replies reflect the lock state at that moment.
     */
    interface UnlockState { boolean getAsBoolean(); }

    static void install(Activity activity, WebView webView, UnlockState unlocked) {
        // Without this WebView feature no listener is attached, and the page gets no replies at
        // all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, "KPVZNativePush", Collections.singleton(ORIGIN), (view, message, source, isMain, replyProxy) -> {
            // Repeats the origin check per message and ignores messages from subframes.
            if (!isMain || !ORIGIN.equals(source.toString())) return;
            try {
                JSONObject request = new JSONObject(message.getData());
                String action = request.optString("action");
                String session = request.optString("session");
                if ("account".equals(action) || "register".equals(action)) {
                    // account and register need a 64-character hex session; a malformed one is
                    // dropped without any reply.
                    if (!session.matches("[a-fA-F0-9]{64}")) return;
                    if ("account".equals(action)) {
                        // The requestId is echoed back so the page can match this reply to its
                        // request.
                        replyProxy.postMessage(new JSONObject()
                                .put("status", "account_ready")
                                .put("registrationKey", synchronizeAccount(activity, session, NativePush::post))
                                .put("requestId", request.optString("requestId"))
                                .toString());
                        return;
                    }
                }
                // logout always answers signed_out; while locked, every other action, register
                // included, answers device_locked; null means unlocked and continue.
                String localAction = applyLocalAction(activity, action, unlocked.getAsBoolean());
                if (localAction != null) {
                    replyProxy.postMessage(new JSONObject()
                            .put("status", localAction)
                            .put("requestId", request.optString("requestId"))
                            .toString());
                    return;
                }
                // When unlocked, actions other than register are ignored without a reply.
                if (!"register".equals(action)) return;
                if (!supported(activity)) { replyProxy.postMessage("{\"status\":\"unsupported_package\"}"); return; }
                // Null means the key and session matched what the account step stored and the
                // session is now bound; any other value is the status to report.
                String registrationState = prepareRegistration(activity, session, request.optString("registrationKey"), unlocked.getAsBoolean());
                if (registrationState != null) {
                    replyProxy.postMessage(new JSONObject().put("status", registrationState).toString());
                    return;
                }
                // Captured right after bind, so the async steps below can tell whether a logout or
                // another bind happened meanwhile.
                String binding = prefs(activity).getString("bindingId", "");
                // Without notification permission, still sync the saved registration and report that permission is needed.
                if (!permission(activity)) { IO.execute(() -> registerSaved(activity)); replyProxy.postMessage("{\"status\":\"permission_required\"}"); return; }
                // Availability is checked first, then a token is fetched; a failure in either step
                // reports distributor_unavailable.
                RuStorePushClient.INSTANCE.checkPushAvailability().addOnSuccessListener(availability -> {
                    RuStorePushClient.INSTANCE.getToken().addOnSuccessListener(token -> {
                        // The token is stored even if this binding is later superseded, so later
                        // registrations can still use it.
                        saveToken(activity, token);
                        IO.execute(() -> {
                            // A binding replaced while the token was being fetched ends here
                            // without any reply.
                            if (!currentBinding(activity, binding)) return;
                            String state = registerSaved(activity);
                            activity.runOnUiThread(() -> {
                                // Checked again on the UI thread so a status for a replaced
                                // binding is never posted.
                                if (currentBinding(activity, binding)) replyProxy.postMessage("{\"status\":\"" + state + "\"}");
                            });
                        });
                    }).addOnFailureListener(e -> replyProxy.postMessage("{\"status\":\"distributor_unavailable\"}"));
                }).addOnFailureListener(e -> replyProxy.postMessage("{\"status\":\"distributor_unavailable\"}"));
            } catch (Exception ignored) { replyProxy.postMessage("{\"status\":\"connection_failed\"}"); }
        });
    }

    /**
     * A different previously bound session is logged out first, which also wipes the stored key.
     * The key then stays stable per accountSession: calling twice with the same session returns
     * the same UUID, and a new session or a missing key gets a fresh random UUID.
     */
    static synchronized String synchronizeAccount(Context context, String session, Transport transport) {
        String previousSession = prefs(context).getString("session", "");
        if (!previousSession.isEmpty() && !previousSession.equals(session)) logout(context, transport);
        SharedPreferences preferences = prefs(context);
        if (!session.equals(preferences.getString("accountSession", "")) || preferences.getString("registrationKey", "").isEmpty()) {
            preferences.edit()
                    .putString("accountSession", session)
                    .putString("registrationKey", UUID.randomUUID().toString())
                    .commit();
        }
        return preferences.getString("registrationKey", "");
    }

    /**
     * Returns null to mean proceed. The key and session are checked before the lock state, so a
     * stale or empty key reports signed_out even when the device is locked.
     */
    static synchronized String prepareRegistration(Context context, String session, String requestedKey, boolean unlocked) {
        SharedPreferences preferences = prefs(context);
        String activeKey = preferences.getString("registrationKey", "");
        if (requestedKey.isEmpty() || !requestedKey.equals(activeKey) || !session.equals(preferences.getString("accountSession", ""))) return "signed_out";
        if (!unlocked) return "device_locked";
        bind(context, session); return null;
    }

    /**
     * Only logout changes state; the Transport carries its unregister request.
     */
    static String applyLocalAction(Context context, String action, boolean unlocked, Transport transport) {
        if ("logout".equals(action)) { logout(context, transport); return "signed_out"; }
        return unlocked ? null : "device_locked";
    }

    static String applyLocalAction(Context context, String action, boolean unlocked) {
        return applyLocalAction(context, action, unlocked, NativePush::post);
    }

    /**
     * Does nothing when this session is already bound, so repeated register calls keep the same
     * bindingId. Otherwise queued deliveries are cleared and a new bindingId is issued, while an
     * existing deviceId and secret are kept. A new secret is 32 random bytes, URL-safe Base64
     * without padding, so 43 characters. All shown notifications are cancelled.
     */
    static synchronized void bind(Context context, String session) {
        SharedPreferences p = prefs(context);
        if (session.equals(p.getString("session", ""))) return;
        PushDeliveryQueue.clear(context);
        byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
        p.edit()
                .putString("deviceId", p.getString("deviceId", UUID.randomUUID().toString()))
                .putString("secret", p.getString("secret", Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)))
                .putString("bindingId", UUID.randomUUID().toString())
                .putString("session", session)
                .remove("testDeliveryId").remove("testBindingId")
                .commit();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }

    /**
     * The identity and bindingId are read before clearing, so the unregister request names the old
     * binding. Local state is cleared at once; the request runs later on the executor with no web
     * session, and its failures are ignored.
     */
    static synchronized void logout(Context context, Transport transport) {
        JSONObject old = identity(context);
        try { old.put("bindingId", prefs(context).getString("bindingId", "")); } catch (Exception ignored) {}
        clearBinding(context);
        IO.execute(() -> { try { transport.post("unregister", old, ""); } catch (Exception ignored) {} });
    }

    /**
     * deviceId, secret and token survive, so the next bind reuses the same device identity.
     */
    static synchronized void clearBinding(Context context) {
        prefs(context).edit().remove("session").remove("bindingId")
                .remove("accountSession").remove("registrationKey")
                .remove("testDeliveryId").remove("testBindingId").commit();
        PushDeliveryQueue.clear(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }
    /**
     * Blocks the caller for up to 9 seconds waiting on registration; a timeout or failure is
     * ignored, and the queued task may still run afterwards.
     */
    static void refreshToken(Context context, String token) {
        saveToken(context, token);
        try { IO.submit(() -> registerSaved(context)).get(9, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }
    static synchronized void saveToken(Context context, String token) { prefs(context).edit().putString("token", token).commit(); }

    static String registerSaved(Context context) {
        return registerSaved(context, NativePush::post);
    }

    /**
     * Preferences are read under the class lock, but the network calls run outside it, so other
     * synchronized methods are not held up by HTTP. The result is a status string the page
     * understands, and any exception becomes connection_failed.
     */
    static String registerSaved(Context context, Transport transport) {
        try {
        String session, token, binding;
        JSONObject body;
        synchronized (NativePush.class) {
            SharedPreferences preferences = prefs(context);
            session = preferences.getString("session", ""); token = preferences.getString("token", "");
            binding = preferences.getString("bindingId", "");
            if (session.isEmpty()) return "signed_out";
            if (token.isEmpty()) return "distributor_unavailable";
            body = identity(context).put("token", token).put("bindingId", binding).put("packageName", context.getPackageName()).put("enabled", permission(context));
        }
        if (!currentBinding(context, binding)) return "connection_failed";
        JSONObject response = transport.post("register", body, session);
        // If the binding changed during the request, the server-side registration belongs to a
        // stale binding, so it is unregistered with the captured deviceId, secret and bindingId.
        if (!currentBinding(context, binding)) {
            transport.post("unregister", new JSONObject()
                    .put("deviceId", body.getString("deviceId"))
                    .put("secret", body.getString("secret"))
                    .put("bindingId", binding), "");
            return "connection_failed";
        }
        if (!response.optBoolean("ok")) return "connection_failed";
        // The server's enabled flag decides between connected and permission_required; the local
        // permission was sent in the body.
        return response.optBoolean("enabled") ? "connected" : "permission_required";
        } catch (Exception ignored) { return "connection_failed"; }
    }

    /**
     * Yields empty strings before the first bind, and an empty object if building the JSON fails.
     */
    static synchronized JSONObject identity(Context context) {
        try { return new JSONObject().put("deviceId", prefs(context).getString("deviceId", "")).put("secret", prefs(context).getString("secret", "")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Null or empty bindings never count as current, and a binding without a stored session does
     * not count either.
     */
    static synchronized boolean currentBinding(Context context, String binding) {
        return binding != null && !binding.isEmpty() && binding.equals(prefs(context).getString("bindingId", "")) && !prefs(context).getString("session", "").isEmpty();
    }

    /**
     * Allows each deliveryId to be shown once per binding by recording display times under keys
     * shaped like displayed:binding:deliveryId. The same pass prunes records of other bindings and
     * expired ones.
     */
    static synchronized boolean claimDisplay(Context context, String binding, String deliveryId) {
        if (!currentBinding(context, binding) || deliveryId == null || deliveryId.isEmpty() || deliveryId.length() > 128) return false;
        SharedPreferences preferences = prefs(context);
        String key = "displayed:" + binding + ":" + deliveryId;
        if (preferences.contains(key)) return false;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        int bindingRecords = 0;
        for (java.util.Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith("displayed:")) continue;
            // The trailing colon keeps binding ab from matching records of binding abc.
            boolean same = entry.getKey().startsWith("displayed:" + binding + ":");
            // Records of the current binding are kept for two days; other bindings' records are dropped.
            boolean live = entry.getValue() instanceof Long && now - (Long) entry.getValue() <= 172800000L;
            if (!same || !live) editor.remove(entry.getKey());
            else bindingRecords++;
        }
        // With 10000 live records for this binding, further displays are refused.
        if (bindingRecords >= 10000) return false;
        // The commit result is returned, so a failed write also refuses the display.
        return editor.putLong(key, now).commit();
    }

    /**
     * ResponseException extends IOException, so it is caught first: 408, 429 and 5xx give RETRY,
     * and other HTTP statuses give DENIED. Timeouts and connection errors give RETRY, JSON errors
     * give DENIED. RETRY is returned only while the binding is still current.
     */
    static ReceiptResult receiptResult(Context context, String deliveryId, String binding, String type, Transport transport) {
        if (!currentBinding(context, binding)) return ReceiptResult.DENIED;
        try {
            JSONObject response = transport.post("receipt", identity(context)
                    .put("deliveryId", deliveryId).put("bindingId", binding).put("kind", type), "");
            return response.optBoolean("allowDisplay", false) && currentBinding(context, binding) ? ReceiptResult.ALLOW : ReceiptResult.DENIED;
        } catch (ResponseException e) {
            return currentBinding(context, binding) && (e.status == 408 || e.status == 429 || e.status >= 500 && e.status < 600) ? ReceiptResult.RETRY : ReceiptResult.DENIED;
        } catch (IOException e) { return currentBinding(context, binding) ? ReceiptResult.RETRY : ReceiptResult.DENIED; }
        catch (Exception ignored) { return ReceiptResult.DENIED; }
    }

    /**
     * RETRY counts as false here, the same as DENIED.
     */
    static boolean receipt(Context context, String deliveryId, String binding, String type) {
        return receiptResult(context, deliveryId, binding, type, NativePush::post) == ReceiptResult.ALLOW;
    }

    /**
     * The binding and identity are snapshotted under the lock, and the request runs outside it.
     * The returned deliveryId is stored only if the binding is still current, so
     * readSelfTestStatus can poll the same test later.
     */
    static void requestSelfTest(Context context, StatusCallback callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            final String binding;
            final JSONObject body;
            synchronized (NativePush.class) {
                binding = prefs(app).getString("bindingId", "");
                if (!supported(app) || !currentBinding(app, binding)) { callback.result("Сначала откройте кабинет и подключите уведомления."); return; }
                if (!permission(app)) { callback.result("Сначала разрешите уведомления в настройках Android."); return; }
                body = identity(app); try { body.put("bindingId", binding); } catch (Exception e) { callback.result("Не удалось подготовить проверку."); return; }
            }
            try {
                JSONObject response = post("test", body, "");
                synchronized (NativePush.class) {
                    if (!currentBinding(app, binding)) { callback.result("Аккаунт изменился. Проверка остановлена."); return; }
                    String deliveryId = response.optString("deliveryId");
                    // Restricting the id to 1–128 URL-safe characters keeps an unexpected value
                    // from being stored and resent.
                    if (deliveryId.matches("[A-Za-z0-9_-]{1,128}")) {
                        prefs(app).edit().putString("testDeliveryId", deliveryId).putString("testBindingId", binding).commit();
                    }
                }
                callback.result(testStatusText(response));
            } catch (ResponseException e) {
                // Rate limiting (429) and authorization failures (401/403) get their own messages;
                // other statuses get a generic one.
                callback.result(e.status == 429 ? "Проверка недавно отправлена. Дождитесь результата, затем повторите при необходимости."
                        : e.status == 401 || e.status == 403 ? "Войдите в кабинет и заново подключите уведомления."
                        : "Сервер не выполнил проверку. Проверьте подключение уведомлений и повторите позже.");
            } catch (Exception e) {
                // Network or parse failures leave the outcome unknown, and nothing is resent.
                callback.result("Результат отправки пока неизвестен. Проверьте уведомление на телефоне; повтор автоматически не отправляется.");
            }
        });
    }

    /**
     * Stays silent, without calling the callback, when no test is stored, the binding has changed,
     * or the request fails.
     */
    static void readSelfTestStatus(Context context, StatusCallback callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            final String binding, delivery;
            final JSONObject body;
            synchronized (NativePush.class) {
                binding = prefs(app).getString("testBindingId", "");
                delivery = prefs(app).getString("testDeliveryId", "");
                if (delivery.isEmpty() || !currentBinding(app, binding)) return;
                body = identity(app); try { body.put("bindingId", binding).put("deliveryId", delivery); } catch (Exception e) { return; }
            }
            try { JSONObject response = post("test-status", body, ""); if (currentBinding(app, binding)) callback.result(testStatusText(response)); }
            catch (Exception ignored) {}
        });
    }

    /**
     * An opened time outranks a received time, which outranks the server status. The isNull test
     * keeps a JSON null from counting as a timestamp, and an unknown status gets the default text.
     */
    static String testStatusText(JSONObject response) {
        if (!response.isNull("openedAt") && !response.optString("openedAt").isEmpty()) {
            return "Проверка завершена: уведомление получено и открыто на телефоне.";
        }
        if (!response.isNull("receivedAt") && !response.optString("receivedAt").isEmpty()) {
            return "Телефон подтвердил получение. Откройте тестовое уведомление для завершения проверки.";
        }
        String status = response.optString("status");
        switch (status) {
            case "ACCEPTED": return "RuStore принял тест. Закройте приложение и заблокируйте экран; ожидаем подтверждение от телефона.";
            case "PENDING": return "Проверка отправляется. Подтверждение телефона ещё не получено.";
            case "UNCONFIRMED": return "Отправка не подтверждена. Проверьте уведомление на телефоне; автоматического повтора нет.";
            case "SKIPPED": return "Тест не отправлен. Откройте кабинет и проверьте подключение уведомлений.";
            case "FAILED": return "RuStore не принял тест. Проверьте подключение уведомлений и повторите позже.";
            default: return "Подтверждение доставки пока не получено. Обновите диагностику через несколько секунд.";
        }
    }

    /**
     * Sends an OPENED receipt in the background only for the current binding. The delivery extra
     * is removed so the same intent does not report twice.
     */
    static void opened(Context context, Intent intent) {
        if (intent == null) return;
        String delivery = intent.getStringExtra("kpvzDeliveryId"), binding = intent.getStringExtra("kpvzBindingId");
        if (delivery != null && currentBinding(context, binding)) { IO.execute(() -> receipt(context, delivery, binding, "OPENED")); intent.removeExtra("kpvzDeliveryId"); }
    }

    static boolean safeUrl(String value) {
        Uri uri = Uri.parse(value == null ? "" : value);
        return "https".equals(uri.getScheme()) && "portal.example".equals(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("/cabinet".equals(uri.getPath()) || "/admin-panel".equals(uri.getPath()) || "/partner-panel".equals(uri.getPath()));
    }

    /**
     * Carries the HTTP status of any non-200 response so callers can tell retryable failures
     * apart.
     */
    static final class ResponseException extends IOException {
        final int status;
        ResponseException(int status) { super("Push request rejected"); this.status = status; }
    }

    /**
     * RETRY lets receipt callers try again later instead of dropping the delivery.
     */
    enum ReceiptResult { ALLOW, DENIED, RETRY }

    /**
     * Redirects are not followed, so a 3xx surfaces as ResponseException, as do 201, 204 and every
     * other non-200 status. Connect and read each time out after 3.5 seconds, and the body is sent
     * with a fixed length.
     */
    static JSONObject post(String path, JSONObject body, String web) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/public/native-push/" + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3500); connection.setReadTimeout(3500);
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            if (!web.isEmpty()) connection.setRequestProperty("x-web-session", web);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode(); if (status != HttpURLConnection.HTTP_OK) throw new ResponseException(status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                // The size is checked after each chunk of up to 1024 bytes, so up to 8192 bytes
                // are accepted and anything larger throws. The body must be a JSON object.
                byte[] buffer = new byte[1024]; int read; while ((read = input.read(buffer)) != -1) { response.write(buffer, 0, read); if (response.size() > 8192) throw new IOException("Response too large"); }
                return new JSONObject(response.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
