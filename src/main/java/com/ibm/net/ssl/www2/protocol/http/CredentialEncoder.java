package com.ibm.net.ssl.www2.protocol.http;

import java.util.Base64;

/**
 * Encodes credentials for the Basic scheme (Base64, no line breaks).
 */
class CredentialEncoder
{
    String encode(byte[] b)
    {
        return Base64.getEncoder().encodeToString(b);
    }
}
