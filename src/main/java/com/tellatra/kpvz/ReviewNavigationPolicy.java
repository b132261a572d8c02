/*
 * Accepts a URI only for https with an authority that is exactly the review host, optionally with
 * port 443, compared in lower case; user info or any other port fails the match.
 */
package com.tellatra.kpvz;

import android.net.Uri;

import java.util.Locale;

final class ReviewNavigationPolicy {
    private static final String REVIEW_HOST = "kpvz-review.vendor.example";

    private ReviewNavigationPolicy() {}

    static boolean isTrustedReviewUri(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String authority = uri.getEncodedAuthority();
        if (authority == null) return false;
        String value = authority.toLowerCase(Locale.ROOT);
        return REVIEW_HOST.equals(value) || (REVIEW_HOST + ":443").equals(value);
    }
}
