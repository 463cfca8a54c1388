/*
 * Picks one authentication challenge from a response's header fields. The constructor scans every
 * field whose name matches, ranks the first word of each value against the supported schemes, and
 * keeps the value with the best rank. The chosen value is parsed into name/value parameters once,
 * and the getters return the stored results.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;

/**
 * The authentication challenge of a response: of all the fields of the
 * given name, the one with the strongest scheme supported (Digest, then
 * NTLM, then Basic), or else the first one.
 */
class AuthChallenge
{
    // supported schemes, weakest first
    private static final String[] schemes = { "Basic", "NTLM", "Digest" };

    private String rawValue;
    private String scheme;
    private KeepAliveHeader parameters;

    /**
     * @param headerName  the challenge field, e.g. WWW-Authenticate
     * @param response    the response header
     */
    AuthChallenge(String headerName, HeaderBuffer response)
    {
        // Starting below -1 means the first matching field is taken even if its scheme is unknown
        // (rank -1). A later field replaces it only if it ranks strictly higher, so among fields
        // of equal rank the first one stays. For example, fields "Negotiate", "Basic realm=a" and
        // "Digest realm=b" choose Negotiate (-1), then Basic (0), and finally Digest (2).
        int best = -2;
        String key;
        // Fields are read from index 1 until getKey returns null.
        for (int i = 1; (key = response.getKey(i)) != null; i++)
        {
            String value = response.getValue(i);
            // Name matching ignores case; empty or blank values are skipped and never chosen.
            if (!key.equalsIgnoreCase(headerName) || value == null || value.trim().length() == 0)
                continue;
            value = value.trim();
            int sp = value.indexOf(' ');
            // The scheme is the text before the first space, or the whole value when there is no
            // space.
            String s = sp < 0 ? value : value.substring(0, sp);
            int rank = -1;
            for (int r = 0; r < schemes.length; r++)
            {
                // The last match wins, but the names are distinct, so at most one matches;
                // comparison ignores case.
                if (schemes[r].equalsIgnoreCase(s))
                    rank = r;
            }
            if (rank > best)
            {
                best = rank;
                rawValue = value;
                scheme = s;
            }
        }
        // The value is parsed even when nothing matched and rawValue is null.
        parameters = new KeepAliveHeader(rawValue);
    }

    boolean isPresent()
    {
        return rawValue != null;
    }

    String getScheme()
    {
        return scheme;
    }

    /**
     * The whole field value of the challenge chosen.
     */
    String getRawValue()
    {
        return rawValue;
    }

    /**
     * The parameters of the challenge chosen (realm, nonce, ...).
     */
    KeepAliveHeader getParameters()
    {
        return parameters;
    }
}
