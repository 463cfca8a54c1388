/*
 * Checks the exception a fatal alert code becomes. Its class depends on the code, the message
 * joins the alert name and the detail with ": ", and the given cause is kept.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class AlertUtilTest {

    @Test
    public void fatalAlertsBecomeTheExceptionOfTheirKind() {
        IOException cause = new IOException("cause");
        SSLException e = AlertUtil.toException((byte) 42, cause, "chain refused");
        assertEquals(SSLHandshakeException.class, e.getClass());
        assertEquals("bad_certificate: chain refused", e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals(SSLProtocolException.class, AlertUtil.toException((byte) 20, null).getClass());
        assertEquals(SSLException.class, AlertUtil.toException((byte) 80, null).getClass());
        // As a signed byte this is negative, yet the message shows 200, so the code is read
        // unsigned.
        assertEquals("<UNKNOWN ALERT: 200>", AlertUtil.alertName((byte) 200));
    }
}
