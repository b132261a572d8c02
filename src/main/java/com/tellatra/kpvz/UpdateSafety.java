/*
 * Checks direct-APK update metadata and the downloaded package before install. The constructor
 * accepts only the direct channel and this package, an integral version code, a three-part version
 * name, a lowercase SHA-256 hex digest and a URL passing requireDownloadUrl, and throws otherwise.
 * readBounded caps how many bytes are read, matchesPackage compares the downloaded package with
 * the installed one, and hex renders bytes as lowercase hex, the form the sha256 field must take.
 */
package com.tellatra.kpvz;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Pure direct-APK update checks that do not depend on the Android installation UI. */
final class UpdateSafety {
    /**
     * 64 MiB, i.e. 67,108,864 bytes.
     */
    static final long MAX_APK_BYTES = 64L * 1024L * 1024L;

    final long code;
    final String version;
    final String url;
    final String sha256;
    final String json;

    UpdateSafety(JSONObject payload, String packageName) throws Exception {
        if (!payload.getBoolean("available") || !payload.getBoolean("directApkUpdate")
                || !"direct".equals(payload.getString("distributionChannel"))
                || !packageName.equals(payload.getString("packageName"))) {
            throw new IOException("Неподходящий канал обновления");
        }
        // A fractional number is refused: 12.5 gives doubleValue 12.5 but longValue 12, so the
        // comparison fails; a string value fails the instanceof check.
        Object rawCode = payload.get("versionCode");
        if (!(rawCode instanceof Number)
                || ((Number) rawCode).doubleValue() != ((Number) rawCode).longValue()) {
            throw new IOException("Некорректная версия обновления");
        }
        code = ((Number) rawCode).longValue();
        version = payload.getString("versionName");
        url = payload.getString("url");
        sha256 = payload.getString("sha256");
        // Code must lie in 1..Integer.MAX_VALUE, the version looks like 2.10.3, and the digest has
        // exactly 64 lowercase hex characters.
        if (code <= 0 || code > Integer.MAX_VALUE
                || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Неполные сведения об обновлении");
        }
        requireDownloadUrl(url);
        json = payload.toString();
    }

    static void requireDownloadUrl(String value) throws Exception {
        URI uri = new URI(value);
        Set<String> hosts = new HashSet<>(Arrays.asList(
                "downloads.vendor.example", "staff.vendor.example"));
        // Port -1 means none was given, so only the default or explicit 443 passes; the raw path
        // must be exactly /app/download, with no query or fragment.
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getFragment() != null || uri.getRawQuery() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !hosts.contains(uri.getHost())
                || !"/app/download".equals(uri.getRawPath())) {
            throw new IOException("Непроверенный адрес обновления");
        }
    }

    static byte[] readBounded(InputStream input, int limit) throws IOException {
        // The caller's stream is closed on return or failure.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1; ) {
                // Checked before writing, so output never exceeds limit: with limit 10, 8 bytes
                // held and 4 read, 12 > 10 throws.
                if (output.size() + read > limit) throw new IOException("Слишком большой ответ сервера");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static long versionCode(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    static boolean matchesPackage(PackageInfo installed, PackageInfo update, long expectedCode) {
        // The update must be the same package, carry exactly the expected code and be strictly
        // newer than the installed version.
        if (installed == null || update == null
                || !installed.packageName.equals(update.packageName)
                || versionCode(update) != expectedCode
                || expectedCode <= versionCode(installed)) return false;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] updateSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && update.signingInfo != null
                ? update.signingInfo.getApkContentsSigners() : update.signatures;
        // Signer sets must match and be non-empty; the length check also catches a count mismatch
        // that set equality misses, e.g. [A, A] against [A].
        return installedSignatures != null && updateSignatures != null
                && installedSignatures.length > 0
                && installedSignatures.length == updateSignatures.length
                && new HashSet<>(Arrays.asList(installedSignatures))
                .equals(new HashSet<>(Arrays.asList(updateSignatures)));
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes a negative byte print as two digits: -1 gives ff, 10 gives 0a.
        for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }
}
