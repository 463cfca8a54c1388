/*
 * Checks that AuthChallenge reads only the named header, matching its key in any case, and picks
 * Digest over Basic, NTLM and Bearer. It keeps the raw value and scheme as written and parses the
 * parameters.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;
import org.junit.Test;

public class AuthChallengeTest {

    @Test
    public void choosesTheStrongestSupportedScheme() {
        HeaderBuffer h = new HeaderBuffer();
        h.add(null, "HTTP/1.1 401 Unauthorized");
        h.add("WWW-Authenticate", "Bearer realm=\"x\"");
        h.add("WWW-Authenticate", "Basic realm=\"b\"");
        // A different header, so this Digest challenge is not considered.
        h.add("Proxy-Authenticate", "Digest realm=\"p\", nonce=\"n\"");
        h.add("www-authenticate", "digest realm=\"d\", nonce=\"n\"");
        h.add("WWW-Authenticate", "NTLM");
        AuthChallenge c = new AuthChallenge("WWW-Authenticate", h);
        assertEquals("digest", c.getScheme());
        assertEquals("digest realm=\"d\", nonce=\"n\"", c.getRawValue());
        assertEquals("d", c.getParameters().get("realm"));

        h.clear();
        h.add(null, "HTTP/1.1 401 Unauthorized");
        // With no matching field there is no challenge.
        assertFalse(new AuthChallenge("WWW-Authenticate", h).isPresent());
    }
}
