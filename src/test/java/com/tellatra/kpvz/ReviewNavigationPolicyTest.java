/*
 * Checks that isTrustedReviewUri accepts only https URIs whose host is exactly the review host,
 * compared without regard to case, on the default port or an explicit 443. Another port, user
 * info, a subdomain or plain http is refused.
 */
package com.tellatra.kpvz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewNavigationPolicyTest {
    @Test
    public void onlyTheExactReviewHostOverHttpsIsTrusted() {
        assertTrue(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("https://kpvz-review.vendor.example/app")));
        assertTrue(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("https://KPVZ-review.vendor.example:443/")));
        assertFalse(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("https://kpvz-review.vendor.example:8443/")));
        assertFalse(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("https://user@kpvz-review.vendor.example/")));
        assertFalse(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("https://a.kpvz-review.vendor.example/")));
        assertFalse(ReviewNavigationPolicy.isTrustedReviewUri(Uri.parse("http://kpvz-review.vendor.example/")));
    }
}
