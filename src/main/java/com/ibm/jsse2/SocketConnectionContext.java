package com.ibm.jsse2;

import java.io.IOException;

/**
 * A connection over a socket.
 */
interface SocketConnectionContext extends ConnectionContext {

    /**
     * Returns the number of bytes waiting in the socket's input.
     */
    int bufferedByteCount() throws IOException;
}
