/*
 * Checks that the merged status of ProtoSSLEngineResult splits into the engine status and the
 * handshake status. When wrapping another result, it keeps that result's counts and uses the
 * engine's handshake status only when its own status names none.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.Test;

public class ProtoSSLEngineResultTest {

    @Test
    public void splitsTheMergedStatus() {
        // HS_NEED_TASK gives status OK plus NEED_TASK. The counts 3 and 4 pass through unchanged.
        ProtoSSLEngineResult r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_TASK, 3, 4);
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(HandshakeStatus.NEED_TASK, r.getHandshakeStatus());
        assertEquals(3, r.bytesConsumed());
        assertEquals(4, r.bytesProduced());
        // A null status reads as CLOSED.
        r = new ProtoSSLEngineResult(null, 0, 0);
        assertEquals(SSLEngineResult.Status.CLOSED, r.getStatus());
    }

    @Test
    public void takesTheEngineHandshakeStatusWhereItsOwnNamesNone() throws Exception {
        // an engine in the middle of a handshake: the JDK's, whose client must wrap its hello
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        context.init(null, null, null);
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(true);
        engine.beginHandshake();
        ProtoSSLEngineResult r = new ProtoSSLEngineResult(
                new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0), engine);
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(HandshakeStatus.NEED_WRAP, r.getHandshakeStatus());
        // Here the inner status names NEED_UNWRAP, and that wins over the engine's NEED_WRAP.
        r = new ProtoSSLEngineResult(new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 5, 6), engine);
        assertEquals(HandshakeStatus.NEED_UNWRAP, r.getHandshakeStatus());
        assertEquals(5, r.bytesConsumed());
        assertEquals(6, r.bytesProduced());
    }
}
