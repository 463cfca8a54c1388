package com.ibm.jsse2;

/** ProtocolVersion (major,minor) tuple.
  *
  * This is an immutable class.
  *
  * Versions are encoded as 16-bit integers: (MAJOR << 8) | MINOR.
  */
final class ProtocolVersion {

    // Version values
    final static ProtocolVersion UNKNOWN = new ProtocolVersion(-1, decode(""));
    final static ProtocolVersion SSL2    = new ProtocolVersion(2, decode(""));
    final static ProtocolVersion SSL3    = new ProtocolVersion(768, decode("")); // SSL v3
    final static ProtocolVersion TLS1    = new ProtocolVersion(769, decode("")); // TLS v1
    final static ProtocolVersion LEGACY  = SSL3;
    final static ProtocolVersion LATEST  = TLS1;

    // The default version to use.
    static ProtocolVersion current;

    // The lowest version supported.
    final static ProtocolVersion minimum = SSL3;

    // Name lists
    final static String[] namePair;
    final static String[] firstNames;
    final static String[] secondNames;
    final static String[] thirdNames;

    // the major and minor numbers
    final byte majorVersion, minorVersion;

    // The name.
    final String name;

    // The code.
    final int code;

    static {
        if (JsseSettings.isFipsEnabled()) {
            current = ProtocolVersion.TLS1;
        } else {
            current = ProtocolVersion.SSL3;
        }
        namePair = new String[] {decode(""), decode("")};
        firstNames = new String[] {decode("")};
        secondNames = new String[] {decode("")};
        thirdNames = new String[] {decode("")};
    }

    // constructor, specifying the version values
    private ProtocolVersion(int code, String name) {
        this.code = code;
        this.name = name;
        majorVersion = (byte) (code >>> 8);
        minorVersion = (byte) (code & 0x0ff);
    }


    // Create a ProtocolVersion based on the 16-bit value; it must already
    // be normalized
    private static ProtocolVersion forCode(int code) {
        if (code == SSL3.code) {
            return SSL3;
        } else if (code == TLS1.code) {
            return TLS1;
        } else {
            String name = decode("")
                + ((code >>> 8) & 0x0ff)
                + "" + (code & 0x0ff);
            return new ProtocolVersion(code, name);
        }
    }

    // Generate a new ProtocolVersion based on the major & minor versions.
    static ProtocolVersion forVersion(int major, int minor) {
        return forCode((major & 0x0ff) << 8 | (minor & 0x0ff));
    }

    // Generate a new ProtocolVersion based on the version name.
    static ProtocolVersion forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(decode(""));
        }
        if (name.equals(SSL3.name)
            || name.equals(decode(""))) {
            return SSL3;
        } else if (name.equals(TLS1.name)
            || name.equals(decode(""))) {
            return TLS1;
        } else {
            throw new IllegalArgumentException(name);
        }
    }

    public String toString() {
        return name;
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x37 :
                                  1 == idxArray ? 0x27 :
                                  2 == idxArray ? 0x7c :
                                  3 == idxArray ? 0x42 :
                                  23));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }
}
