/*
 * Maps the range forms of SSLEngine wrap and unwrap onto two abstract methods over whole arrays,
 * so a subclass implements only those.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Base of the engine: the wrap and unwrap of SSLEngine over ranges of
 * buffers are the engine's wrap and unwrap of whole arrays.
 */
abstract class ProtoSSLEngine extends SSLEngine {

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // Copies only the references in the range: offset 1 and length 2 take srcs[1] and srcs[2],
        // and positions still advance in the caller's buffers.
        return wrap(Arrays.copyOfRange(srcs, offset, offset + length), new ByteBuffer[] { dst });
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        return unwrap(new ByteBuffer[] { src }, Arrays.copyOfRange(dsts, offset, offset + length));
    }
}
