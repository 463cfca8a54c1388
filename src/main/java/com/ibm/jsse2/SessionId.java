package com.ibm.jsse2;

import java.security.SecureRandom;

/** Session IDs are client-requested or server-provided data used
  * in the handshake protocol to identify sessions to be resumed.
  */
final class SessionId {

    private byte[]  data;


    /** Constructs a new session ID, for a server to use
      * in the initial handshake on a session.
      */
    SessionId(boolean srv, SecureRandom rng) {
        if (srv) {
            data = new HandshakeRandom(rng).randomBytes;
        } else {
            data = new byte[0];
        }
    }


    /** Constructs a session ID instance, given the ID that
      * a peer provided.
      */
    SessionId(byte[] id) {
        data = id;
    }


    int length() {
        return data.length;
    }


    /** Returns a copy of the byte array.
      */
    byte[] copy() {
        try
            { return data.clone(); }
        catch (Throwable t)
            { throw rethrow(t); }
    }


    /** Returns a string version of the session ID.
      */
    public String toString() {
        int length = data.length;
        StringBuffer buf = new StringBuffer(10 + 2 * length);

        buf.append("{");
        for (int i = 0; i < length; i++) {
            buf.append(0x0ff & data[i]);
            if (i != length - 1) {
                buf.append(decode(""));
            }
        }
        buf.append("}");
        return buf.toString();
    }


    /** Return a hash code based on the bytes in the session ID.
      */
    public int hashCode() {
        int result = 0;

        for (int i = 0; i < data.length; i++) {
            result += data[i];
        }
        return result;
    }

    /** Returns true if the object is a SessionId with the same bytes
      */
    public boolean equals(Object obj) {
        if (! (obj instanceof SessionId)) {
            return false;
        }
        byte []bytes = ((SessionId)obj).copy();
        if (bytes.length != data.length) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (bytes[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x43 :
                                  1 == idxArray ? 0x76 :
                                  2 == idxArray ? 0x11 :
                                  3 == idxArray ? 0x1d :
                                  86));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }

    private static <T extends Throwable> RuntimeException
    rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
