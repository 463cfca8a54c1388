/*
 * A body stream that is always at its end, for responses without a body.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.InputStream;

/**
 * The body of a response that has none.
 */
class EmptyInputStream extends InputStream
{
    public int read()
    {
        return -1;
    }
}
