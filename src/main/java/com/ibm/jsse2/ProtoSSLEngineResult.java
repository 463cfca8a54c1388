/*
 * Lets engine code report a single status and splits it into the two that SSLEngineResult carries.
 * Buffer and close values become the engine status with NOT_HANDSHAKING. Each HS_ value becomes OK
 * with the matching handshake status. The second constructor fills a NOT_HANDSHAKING result in
 * from the engine's current handshake status.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * The result of a wrap or unwrap, with the engine status and the
 * handshake status merged into one value.
 */
final class ProtoSSLEngineResult extends SSLEngineResult {

    enum Status {
        OK, BUFFER_OVERFLOW, BUFFER_UNDERFLOW, CLOSED, HS_FINISHED, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK
    }

    /**
     * A null status is the result of an engine that is closed.
     */
    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        super(engineStatus(status), handshakeStatus(status), consumed, produced);
    }

    /**
     * The result as the engine gives it: where its status names no handshake
     * status, the engine's own, so that a caller in the middle of a handshake
     * goes on with it.
     */
    ProtoSSLEngineResult(ProtoSSLEngineResult result, SSLEngine engine) {
        // Only NOT_HANDSHAKING is replaced. FINISHED and the NEED_ values pass through unchanged.
        super(result.getStatus(), result.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING ? result.getHandshakeStatus()
                : engine.getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
    }

    private static SSLEngineResult.Status engineStatus(Status status) {
        if (status == null) {
            return SSLEngineResult.Status.CLOSED;
        }
        switch (status) {
        case BUFFER_OVERFLOW:
            return SSLEngineResult.Status.BUFFER_OVERFLOW;
        case BUFFER_UNDERFLOW:
            return SSLEngineResult.Status.BUFFER_UNDERFLOW;
        case CLOSED:
            return SSLEngineResult.Status.CLOSED;
        // OK and every HS_ value land here: HS_NEED_WRAP, for example, becomes OK, and
        // handshakeStatus gives it NEED_WRAP.
        default:
            return SSLEngineResult.Status.OK;
        }
    }

    private static HandshakeStatus handshakeStatus(Status status) {
        if (status == null) {
            return HandshakeStatus.NOT_HANDSHAKING;
        }
        switch (status) {
        case HS_FINISHED:
            return HandshakeStatus.FINISHED;
        case HS_NEED_WRAP:
            return HandshakeStatus.NEED_WRAP;
        case HS_NEED_UNWRAP:
            return HandshakeStatus.NEED_UNWRAP;
        case HS_NEED_TASK:
            return HandshakeStatus.NEED_TASK;
        // OK and the buffer and close values carry no handshake status.
        default:
            return HandshakeStatus.NOT_HANDSHAKING;
        }
    }
}
