/*
 * Checks that parsing stops at the blank line with the body left in the stream and that
 * continuations fold into one value. It also checks that write prints only entries with a key, in
 * order.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

public class HeaderBufferTest {

    @Test
    public void parsesResponseHeaderAndStopsAtBlankLine() throws Exception {
        InputStream in = new ByteArrayInputStream(("HTTP/1.1 200 OK\r\n"
            + "Content-Length: 4\r\nX-Long: a\r\n  b\nSet-Cookie: c=1\r\n\r\nbody").getBytes("ISO-8859-1"));
        HeaderBuffer h = new HeaderBuffer();
        h.setInput(in);
        assertEquals("HTTP/1.1 200 OK", h.getValue(0));
        assertNull(h.getKey(0));
        assertEquals("4", h.get("content-length"));
        assertEquals("a b", h.get("X-LONG"));
        // The continuation adds no entry, so Set-Cookie is at index 3.
        assertEquals("Set-Cookie", h.getKey(3));
        // Index 4 is past the last entry.
        assertNull(h.getValue(4));
        assertEquals("body", new String(in.readAllBytes(), "ISO-8859-1"));
    }

    @Test
    public void writesRequestLineFirstAndKeepsSetValues() throws Exception {
        HeaderBuffer h = new HeaderBuffer();
        h.set("Accept", "text/plain");
        h.addLine("GET / HTTP/1.1", null);
        h.put("accept", "*/*");
        h.put("Host", "a");
        // The CONNECT line moves GET to index 1. insert then blanks index 0, so write skips it.
        h.addLine("CONNECT a:80 HTTP/1.1", null);
        h.insert(0, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, false, "ISO-8859-1");
        h.write(ps);
        ps.flush();
        assertEquals("GET / HTTP/1.1\r\nAccept: text/plain\r\nHost: a\r\n\r\n", out.toString("ISO-8859-1"));
    }
}
