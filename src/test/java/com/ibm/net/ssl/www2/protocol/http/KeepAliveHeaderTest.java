/*
 * Checks that parameter names match in any case and that a missing name or a null header gives the
 * default. Quoted values are parsed with their escapes.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeepAliveHeaderTest {

    @Test
    public void parsesTokensAndQuotedValues() {
        KeepAliveHeader k = new KeepAliveHeader("timeout=15, MAX=100");
        assertEquals(15, k.getParam("timeout", 5));
        assertEquals(100, k.getParam("max", 5));
        assertEquals(5, k.getParam("other", 5));
        assertEquals(5, new KeepAliveHeader(null).getParam("max", 5));

        KeepAliveHeader c = new KeepAliveHeader(
            "Digest realm = \"a, \\\"b\\\"\",qop=\"auth,auth-int\" stale=TRUE");
        assertEquals("a, \"b\"", c.get("realm"));
        assertEquals("auth,auth-int", c.get("qop"));
        assertEquals("TRUE", c.get("stale"));
        // A leading token without '=' is not stored as a parameter.
        assertNull(c.get("Digest"));
    }
}
