/*
 * Checks that DigestNonceCache accepts a challenge and builds the Authorization value for it. It
 * also checks that setChallenge returns false for challenges it cannot answer.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigestNonceCacheTest {

    // the example of RFC 2617, section 3.5
    @Test
    public void answersTheRfc2617Example() {
        DigestAuthInfo.DigestNonceCache n = new DigestAuthInfo.DigestNonceCache();
        // Both auth and auth-int are offered, and the answer uses qop=auth.
        assertTrue(n.setChallenge(new KeepAliveHeader("Digest realm=\"testrealm@host.com\", "
            + "qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
            + "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"")));
        // Setting cnonce by hand keeps the expected response value fixed.
        n.cnonce = "0a4f113b";
        // nc is the first use of this nonce, written as eight hex digits.
        assertEquals("username=\"Mufasa\", realm=\"testrealm@host.com\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", "
            + "response=\"6629fae49393a05397450978507c4ef1\", "
            + "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\", qop=auth, nc=00000001, cnonce=\"0a4f113b\"",
            n.authorize("Mufasa", "Circle Of Life".toCharArray(), "testrealm@host.com",
                        "GET", "/dir/index.html"));
    }

    @Test
    public void refusesChallengesItCannotAnswer() {
        DigestAuthInfo.DigestNonceCache n = new DigestAuthInfo.DigestNonceCache();
        // Only auth-int is offered.
        assertFalse(n.setChallenge(new KeepAliveHeader("Digest realm=\"r\", qop=\"auth-int\", nonce=\"x\"")));
        // An algorithm it does not handle.
        assertFalse(n.setChallenge(new KeepAliveHeader("Digest realm=\"r\", algorithm=NONE, nonce=\"x\"")));
        // No nonce is given.
        assertFalse(n.setChallenge(new KeepAliveHeader("Digest realm=\"r\"")));
    }
}
