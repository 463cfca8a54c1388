package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.Test;

public class ProtoSSLEngineResultTest {

    @Test
    public void splitsTheMergedStatus() {
        ProtoSSLEngineResult r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_TASK, 3, 4);
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(HandshakeStatus.NEED_TASK, r.getHandshakeStatus());
        assertEquals(3, r.bytesConsumed());
        assertEquals(4, r.bytesProduced());
        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, r.getHandshakeStatus());
        r = new ProtoSSLEngineResult(null, 0, 0);
        assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
    }
}
