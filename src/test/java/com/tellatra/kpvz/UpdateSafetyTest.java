/*
 * Robolectric tests of UpdateSafety's checks on a direct APK update: the feed manifest's fields,
 * the download URL, a size-bounded read, and the match between installed and downloaded package
 * info. manifest() builds a payload that passes. refused() changes one field and expects the
 * constructor to throw IOException, so each refusal is tied to that field alone.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateSafetyTest {
    /**
     * Two distinct signatures let the signer-set checks vary membership and order.
     */
    private static final Signature A = new Signature("0a0a"), B = new Signature("0b0b");

    private static JSONObject manifest() throws Exception {
        // The sha256 value is 64 lowercase hex characters; an uppercase version is refused below.
        return new JSONObject().put("available", true).put("directApkUpdate", true)
                .put("distributionChannel", "direct").put("packageName", "ru.kpvz.team")
                .put("versionCode", 2).put("versionName", "1.0.1")
                .put("url", "https://downloads.vendor.example/app/download").put("sha256", "ab".repeat(32));
    }

    private static void refused(String field, Object value) throws Exception {
        JSONObject payload = manifest().put(field, value);
        try {
            // The expected package name is passed separately, so a payload naming another package
            // fails.
            new UpdateSafety(payload, "ru.kpvz.team");
            fail(payload.toString());
        } catch (IOException expected) {}
    }

    private static void refusedUrl(String url) {
        try {
            UpdateSafety.requireDownloadUrl(url);
            fail(url);
        } catch (Exception expected) {}
    }

    private static PackageInfo info(String name, long code, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(code);
        info.signatures = signers;
        return info;
    }

    @Test
    public void manifestIsRefusedUnlessComplete() throws Exception {
        assertEquals(2, new UpdateSafety(manifest(), "ru.kpvz.team").code);
        refused("distributionChannel", "store");
        refused("packageName", "ru.kpvz.other");
        // versionCode must be a JSON integer: the string "2" and the number 2.5 are both refused.
        refused("versionCode", "2");
        refused("versionCode", 2.5);
        refused("versionName", "1.0");
        refused("sha256", "AB".repeat(32));
    }

    @Test
    public void downloadUrlMustBeTheVendorsExactly() throws Exception {
        // Accepted: https, explicit port 443 and path /app/download. Refused below: plain http,
        // user info, a query, a fragment, port 8443, the cdn host and another path.
        UpdateSafety.requireDownloadUrl("https://staff.vendor.example:443/app/download");
        refusedUrl("http://downloads.vendor.example/app/download");
        refusedUrl("https://user@downloads.vendor.example/app/download");
        refusedUrl("https://downloads.vendor.example/app/download?v=2");
        refusedUrl("https://downloads.vendor.example/app/download#apk");
        refusedUrl("https://downloads.vendor.example:8443/app/download");
        refusedUrl("https://cdn.vendor.example/app/download");
        refusedUrl("https://downloads.vendor.example/app/other");
    }

    @Test
    public void readBoundedStopsPastTheLimit() throws Exception {
        // Exactly the limit of 10 bytes is returned whole; one byte more throws.
        assertArrayEquals(new byte[10], UpdateSafety.readBounded(new ByteArrayInputStream(new byte[10]), 10));
        try {
            UpdateSafety.readBounded(new ByteArrayInputStream(new byte[11]), 10);
            fail();
        } catch (IOException expected) {}
    }

    @Test
    public void packageMustMatchInstalledSignersAndVersion() {
        PackageInfo installed = info("ru.kpvz.team", 1, A, B);
        // Signer order is ignored, and the candidate's version must equal the expected 2.
        assertTrue(UpdateSafety.matchesPackage(installed, info("ru.kpvz.team", 2, B, A), 2));
        assertFalse(UpdateSafety.matchesPackage(installed, info("ru.kpvz.other", 2, A, B), 2));
        // Version 3 is refused although it is newer, because it differs from the expected version.
        assertFalse(UpdateSafety.matchesPackage(installed, info("ru.kpvz.team", 3, A, B), 2));
        // An installed app already at version 2 is not upgraded by version 2.
        assertFalse(UpdateSafety.matchesPackage(info("ru.kpvz.team", 2, A, B), info("ru.kpvz.team", 2, A, B), 2));
        // A candidate signed by only a subset of the installed signers is refused.
        assertFalse(UpdateSafety.matchesPackage(installed, info("ru.kpvz.team", 2, A), 2));
        // With no signers on either side, the empty sets match, but the candidate is still
        // refused.
        assertFalse(UpdateSafety.matchesPackage(info("ru.kpvz.team", 1), info("ru.kpvz.team", 2), 2));
    }
}
