/*
 * Splits a header value into ordered key/value pairs in one pass. A key runs up to '=', a comma, a
 * space or a tab. An optional value follows the '=', either as a bare token or as a quoted string
 * with backslash escapes. Keys keep their order and may repeat; get returns the first match, and
 * getParam turns it into an int.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;

/**
 * The parameters of a header value such as Keep-Alive or an
 * authentication challenge: items "key", "key=token" or
 * "key=\"quoted string\"", separated by commas or spaces.  For a
 * challenge the first item is the scheme.
 */
class KeepAliveHeader
{
    /**
     * Parallel lists: values.get(i) belongs to keys.get(i), and it is null for a key given without
     * '='.
     */
    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();

    /**
     * @param raw the header value, may be null
     */
    KeepAliveHeader(String raw)
    {
        int n = raw == null ? 0 : raw.length();
        int i = 0;
        while (i < n)
        {
            int start = i;
            while (i < n && "=, \t".indexOf(raw.charAt(i)) < 0)
                i++;
            if (i == start)
            {
                i++; // a separator
                continue;
            }
            String key = raw.substring(start, i);
            String value = null;
            // Spaces around '=' are allowed, so "timeout = 5" gives key timeout and value 5.
            int j = skipSpaces(raw, i);
            if (j < n && raw.charAt(j) == '=')
            {
                j = skipSpaces(raw, j + 1);
                StringBuffer v = new StringBuffer();
                if (j < n && raw.charAt(j) == '"')
                {
                    for (j++; j < n && raw.charAt(j) != '"'; j++)
                    {
                        // A backslash takes the next character literally, so "a\"b" becomes a"b; a
                        // lone backslash at the very end is kept.
                        if (raw.charAt(j) == '\\' && j + 1 < n)
                            j++;
                        v.append(raw.charAt(j));
                    }
                    // Steps past the closing quote; if the quote is missing, j ends at n+1, which
                    // still stops the outer loop.
                    j++;
                }
                else
                {
                    for (; j < n && ", \t".indexOf(raw.charAt(j)) < 0; j++)
                        v.append(raw.charAt(j));
                }
                value = v.toString();
                // Without '=', i stays at the end of the key, and the next pass skips the
                // separator there.
                i = j;
            }
            keys.add(key);
            values.add(value);
        }
    }

    /**
     * The value of the key (compared without case), or null.
     */
    String get(String key)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            if (key.equalsIgnoreCase((String) keys.get(i)))
                return (String) values.get(i);
        }
        return null;
    }

    /**
     * The value of the key as an int, or dflt if it has none.
     */
    int getParam(String key, int dflt)
    {
        try
        {
            // A missing key gives null here, which parseInt rejects with NumberFormatException, so
            // it also yields dflt; for "timeout=5, max=100", max gives 100.
            return Integer.parseInt(get(key));
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    private static int skipSpaces(String s, int i)
    {
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
            i++;
        return i;
    }
}
