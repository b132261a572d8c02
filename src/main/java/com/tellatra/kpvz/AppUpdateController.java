/*
 * Runs in-app updates for a directly distributed build. It fetches a JSON version manifest,
 * downloads a newer APK, checks the file's SHA-256 and package identity, and hands it to the
 * system installer. Network and file work run on a static single-thread executor. Worker results
 * reach the fields update, ready, busy and checkedThisSession only through post, which runs on the
 * UI thread. The usual order is check, which fills update, then download, which sets ready, then
 * install, and action picks the next step from those flags. The host activity must call resumed,
 * paused and destroy from its lifecycle.
 */
package com.tellatra.kpvz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateController {
    private static final String MANIFEST = "https://staff.example/public/app-version?appChannel=direct";
    /**
     * Six hours in milliseconds, 6*60*60*1000 = 21,600,000, which fits in int arithmetic before
     * widening to long.
     */
    private static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000;
    /**
     * 64 MiB, or 67,108,864 bytes, is the limit for both the streamed download and any file passed
     * to verify.
     */
    private static final long MAX_APK_BYTES = 64L * 1024 * 1024;
    /**
     * Static, so all controller instances share one worker and their tasks run one at a time in
     * submission order, for example a check that finishes before a download starts.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final SharedPreferences preferences;
    private final File directory;
    private final File apk;
    private final File partial;
    private final AppUpdateUi ui;

    /**
     * Manifest entry currently offered; null when no newer version is known.
     */
    private UpdateSafety update;
    /**
     * True once the APK file has been verified against update.
     */
    private boolean ready;
    /**
     * Set while a check, download or install verification is in flight. Most entry points return
     * early while it is set, so only one job runs per controller.
     */
    private boolean busy;
    /**
     * Instance field, so a new controller always performs one real check, even if the stored
     * checked_at timestamp is recent.
     */
    private boolean checkedThisSession;
    /**
     * Volatile because the worker thread reads it to abort loops, and posted callbacks read it to
     * skip UI work after destroy.
     */
    private volatile boolean destroyed;
    private AlertDialog permissionDialog;
    /**
     * The in-flight request, kept so destroy can disconnect it from another thread and unblock a
     * worker stuck in a read.
     */
    private volatile HttpURLConnection connection;

    AppUpdateController(Activity activity, AppUpdateUi ui) {
        this.activity = activity;
        this.ui = ui;
        preferences = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        directory = new File(activity.getCacheDir(), "app-update");
        // Only a download that passes verify is renamed to this name; partial holds bytes while
        // they stream in.
        apk = new File(directory, "update.apk");
        partial = new File(directory, "download.part");
    }

    boolean autoDownload() {
        return preferences.getBoolean("wifi_download", true);
    }

    void autoDownload(boolean enabled) {
        preferences.edit().putBoolean("wifi_download", enabled).apply();
        // Turning the setting on starts a download immediately, but only if an update is known,
        // not yet downloaded, nothing is running, and an unmetered validated Wi-Fi network is
        // active.
        if (enabled && update != null && !ready && !busy && wifiAvailable()) download();
    }

    /**
     * Not forced, so returning to the activity within the interval does not hit the network again.
     */
    void resumed() { check(false); }

    /**
     * Dismissing the dialog here keeps it from outliving the activity window.
     */
    void paused() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    void destroy() {
        // Set first, so running workers and already queued post callbacks see it before the
        // connection is torn down. Disconnecting makes a blocked read fail, which sends the
        // download into its catch branch, where partial is deleted and the UI post is skipped.
        destroyed = true;
        paused();
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    void check(boolean force) {
        if (destroyed || busy) return;
        // Within the interval, reuse the result of this session's check.
        if (!force && checkedThisSession && System.currentTimeMillis() - preferences.getLong("checked_at", 0) < CHECK_INTERVAL) {
            if (update != null && !ready && autoDownload() && wifiAvailable()) download();
            return;
        }
        busy = true;
        publish("Проверяю обновления…", "Проверка…", false);
        executor.execute(() -> {
            if (destroyed) return;
            try {
                HttpURLConnection current = open(MANIFEST, "application/json");
                JSONObject root;
                try {
                    // The manifest body is read with a 64 KiB bound, 65,536 bytes. The finally
                    // block disconnects whether or not parsing succeeds.
                    root = new JSONObject(new String(UpdateSafety.readBounded(current.getInputStream(), 64 * 1024), StandardCharsets.UTF_8));
                } finally {
                    current.disconnect();
                    connection = null;
                }
                JSONObject android = root.getJSONObject("android");
                // Throwing here, like any network or parse error, sends control to the catch
                // branch, so a still-verified cached APK can still be offered.
                if (!android.optBoolean("available", false)) throw new IOException("Сборка пока недоступна");
                UpdateSafety next = new UpdateSafety(android, activity.getPackageName());
                // An offered version code at or below the installed one means nothing is pending.
                // Stale files and the cached manifest are cleared, so the offline fallback cannot
                // resurrect an old build.
                if (next.code <= UpdateSafety.versionCode(installed())) {
                    apk.delete();
                    partial.delete();
                    post(() -> {
                        update = null;
                        ready = false;
                        busy = false;
                        checkedThisSession = true;
                        preferences.edit()
                                .remove("cached_manifest")
                                .putLong("checked_at", System.currentTimeMillis())
                                .apply();
                        publish("Установлена последняя версия приложения.", "Проверить обновления", false);
                    });
                    return;
                }
                // Hashing runs here on the worker, so a file left by an earlier session counts as
                // ready only if it still matches the new manifest.
                boolean nextReady = apk.isFile() && verify(apk, next);
                post(() -> {
                    update = next;
                    ready = nextReady;
                    busy = false;
                    checkedThisSession = true;
                    preferences.edit()
                            .putString("cached_manifest", next.json)
                            .putLong("checked_at", System.currentTimeMillis())
                            .apply();
                    showAvailable();
                    if (!ready && autoDownload() && wifiAvailable()) download();
                });
            } catch (Exception ignored) {
                // Offline: fall back to an already downloaded and verified APK.
                UpdateSafety cached = null;
                try {
                    UpdateSafety parsed = new UpdateSafety(
                            new JSONObject(preferences.getString("cached_manifest", "{}")),
                            activity.getPackageName());
                    // Any exception here, such as no cached manifest or an unreadable file, leaves
                    // cached null and the user sees the retry message.
                    if (apk.isFile() && verify(apk, parsed)) cached = parsed;
                } catch (Exception ignoredCache) {}
                // This effectively final copy is what the lambda below captures.
                UpdateSafety found = cached;
                post(() -> {
                    busy = false;
                    if (found != null) {
                        update = found;
                        ready = true;
                        showAvailable();
                    } else {
                        update = null;
                        ready = false;
                        publish("Не удалось проверить обновление. Проверьте интернет и повторите.", "Повторить проверку", false);
                    }
                });
            }
        });
    }

    void action() {
        // One button drives the whole flow: no update means a forced check, an unverified update
        // means a download, and a verified update means install.
        if (destroyed || busy || !ui.canPresent()) return;
        if (update == null) {
            check(true);
        } else if (!ready) {
            download();
        } else {
            install();
        }
    }

    private void showAvailable() {
        if (update == null) return;
        if (ready) {
            publish("Версия " + update.version + " готова. Данные и вход сохранятся.", "Установить обновление", true);
        } else {
            publish("Доступна версия " + update.version + "." + (autoDownload() ? " Автозагрузка по Wi-Fi." : ""), "Скачать обновление", true);
        }
    }

    private void download() {
        // The update is captured as selected, so the worker uses the entry chosen now even if a
        // later check replaces update.
        if (busy || destroyed || update == null) return;
        UpdateSafety selected = update;
        busy = true;
        ready = false;
        publish("Загружаю версию " + selected.version + "…", "Загрузка…", true);
        executor.execute(() -> {
            if (destroyed) return;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Нет места для обновления");
                // Leftover bytes from an interrupted run are discarded, and each download starts
                // from zero.
                partial.delete();
                HttpURLConnection current = open(selected.url, "application/vnd.android.package-archive");
                try (InputStream input = current.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                    long expected = current.getContentLength();
                    // getContentLength returns -1 when the length is unknown. In that case only
                    // the running byte count below enforces the limit.
                    if (expected > MAX_APK_BYTES) throw new IOException("Слишком большой файл");
                    byte[] buffer = new byte[64 * 1024];
                    long downloaded = 0;
                    int lastReported = -1;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked per 64 KiB chunk, so destroy stops a long download within one
                        // read.
                        if (destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Загрузка прервана");
                        downloaded += read;
                        if (downloaded > MAX_APK_BYTES) throw new IOException("Слишком большой файл");
                        output.write(buffer, 0, read);
                        int progress = expected > 0 ? (int) Math.min(100, downloaded * 100 / expected) : -1;
                        // Report progress in 5% steps.
                        if (progress >= 0 && progress / 5 != lastReported / 5) {
                            lastReported = progress;
                            post(() -> publish("Загрузка обновления: " + progress + "%", "Загрузка…", true));
                        }
                    }
                    // An empty body always fails. When a length was announced, a short or long
                    // stream also fails, for example 900,000 bytes read against 1,000,000
                    // expected.
                    if (downloaded == 0 || (expected >= 0 && downloaded != expected)) {
                        throw new IOException("Неполная загрузка");
                    }
                    // Forces the bytes to storage before the file is hashed and renamed.
                    output.getFD().sync();
                } finally {
                    current.disconnect();
                    connection = null;
                }
                if (!verify(partial, selected)) throw new IOException("Обновление не прошло проверку");
                // The old APK is removed first because renameTo onto an existing file is not
                // relied on here.
                if (apk.exists() && !apk.delete()) throw new IOException("Не удалось заменить файл");
                if (!partial.renameTo(apk)) throw new IOException("Не удалось сохранить обновление");
                post(() -> {
                    busy = false;
                    ready = true;
                    showAvailable();
                });
            } catch (Exception ignored) {
                partial.delete();
                post(() -> {
                    busy = false;
                    ready = false;
                    publish("Не удалось загрузить или проверить обновление. Нажмите, чтобы повторить.", "Повторить загрузку", true);
                });
            }
        });
    }

    private void install() {
        // From Android O on, the user must grant this app permission to install packages. The
        // dialog is kept in a field so paused can dismiss it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            permissionDialog = new AlertDialog.Builder(activity)
                    .setTitle("Разрешение Android")
                    .setMessage("Разрешите КПВЗ устанавливать обновления, затем вернитесь и нажмите «Установить обновление». Android отдельно попросит подтвердить установку.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            publish("Откройте настройки Android → Приложения → КПВЗ → Установка неизвестных приложений.", "Установить обновление", true);
                        }
                    })
                    .show();
            return;
        }
        // Verification runs again before installing, because the cached file may have changed
        // since it was marked ready.
        busy = true;
        UpdateSafety selected = update;
        publish("Проверяю подпись обновления…", "Проверка…", true);
        executor.execute(() -> {
            if (destroyed) return;
            try {
                if (!verify(apk, selected)) throw new IOException("Неподходящий APK");
                post(() -> {
                    busy = false;
                    showAvailable();
                    // The activity may have stopped presenting while the hash ran; then the
                    // installer is not launched.
                    if (!ui.canPresent()) return;
                    try {
                        // The authority is the package name plus ".updates". The read grant lets
                        // the installer open the content URI.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setData(uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        publish("Android не открыл установку. Проверьте разрешение на обновления и повторите.", "Установить обновление", true);
                    }
                });
            } catch (Exception ignored) {
                // A file that fails here is deleted, so the next action downloads it again.
                apk.delete();
                post(() -> {
                    ready = false;
                    busy = false;
                    publish("Файл обновления не прошёл проверку. Скачайте его заново.", "Скачать обновление", true);
                });
            }
        });
    }

    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signingFlags());
    }

    /**
     * Android P replaced signature data with signing-certificate data. The same flag is used for
     * the installed package and the archive, so matchesPackage compares like with like.
     */
    private int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private boolean verify(File file, UpdateSafety expected) throws Exception {
        // Empty or oversized files are rejected before any hashing.
        if (!file.isFile() || file.length() < 1 || file.length() > MAX_APK_BYTES) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        // The hex form of the digest must equal the manifest's sha256 string exactly, so the
        // comparison is case-sensitive.
        if (!expected.sha256.equals(UpdateSafety.hex(digest.digest()))) return false;
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
        // Both the installed package info and the archive info are passed, together with the
        // manifest's version code, to UpdateSafety.matchesPackage for the package check.
        return UpdateSafety.matchesPackage(installed(), archive, expected.code);
    }

    private HttpURLConnection open(String url, String accept) throws Exception {
        HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
        connection = current;
        // With redirects off, a 3xx reply is not followed and fails the HTTP 200 check below.
        current.setInstanceFollowRedirects(false);
        current.setConnectTimeout(15000);
        current.setReadTimeout(20000);
        current.setRequestProperty("Accept", accept);
        current.setRequestProperty("Cache-Control", "no-cache");
        try {
            // getResponseCode performs the request, so connect or read timeouts surface here and
            // are rethrown after cleanup.
            if (current.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Сервер обновлений недоступен");
            return current;
        } catch (Exception e) {
            current.disconnect();
            connection = null;
            throw e;
        }
    }

    private boolean wifiAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A metered network always counts as not Wi-Fi, and the active network must also be a
        // validated Wi-Fi transport.
        if (manager == null || manager.isActiveNetworkMetered()) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void publish(String status, String label, boolean enabled) {
        // The current busy flag is passed along with every status.
        if (!destroyed) ui.changed(status, label, busy, enabled);
    }

    private void post(Runnable runnable) {
        activity.runOnUiThread(() -> {
            // Work queued before destroy is dropped rather than run against a finished activity.
            if (!destroyed) runnable.run();
        });
    }
}
