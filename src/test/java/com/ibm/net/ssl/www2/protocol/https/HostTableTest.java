/*
 * Checks that leading and trailing stars match a suffix or prefix, that a pattern without a star
 * must equal the host, and that a star inside a pattern is rejected.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HostTableTest {

    @Test
    public void matchesLeadingAndTrailingStars() throws Exception {
        HostTable t = new HostTable();
        t.add("*.example.com", "suffix");
        t.add("192.168.*", "prefix");
        t.add("localhost", "exact");
        assertEquals("suffix", t.lookup("www.example.com"));
        assertEquals("prefix", t.lookup("192.168.1.7"));
        assertEquals("exact", t.lookup("localhost"));
        // The core ".example.com" needs the dot, which "example.com" lacks as a suffix.
        assertNull(t.lookup("example.com"));
        assertNull(t.lookup("localhost.net"));
    }

    @Test(expected = HostListException.class)
    public void rejectsStarInTheMiddle() throws Exception {
        new HostTable().add("www.*.com", Boolean.TRUE);
    }
}
