/*
 * Checks that ChunkedInputStream decodes hex chunk sizes, ignores a chunk extension after ';' and
 * ends at the zero chunk. The trailing "next" is not part of the body.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;

import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

public class ChunkedInputStreamTest {

    @Test
    public void decodesChunksWithExtensions() throws Exception {
        InputStream raw = new ByteArrayInputStream(("5;ext=1\r\nhello\r\n"
            + "6\r\n world\r\n0\r\n\r\nnext").getBytes("ISO-8859-1"));
        HeaderBuffer h = new HeaderBuffer();
        h.add(null, "HTTP/1.1 200 OK");
        // HttpClient cannot initialise in a test (hidden strings); the
        // body is read up to the last chunk, which hands the connection back
        ChunkedInputStream in = new ChunkedInputStream(raw, null, h);
        byte[] body = new byte[11];
        // 11 is 5 from the first chunk plus 6 from the second.
        assertEquals(11, in.readNBytes(body, 0, 11));
        assertEquals("hello world", new String(body, "ISO-8859-1"));
    }
}
