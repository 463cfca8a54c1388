/*
 * Matches a host against patterns in the order they were added, and the first match wins. The
 * LinkedHashMap keeps that order.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of host name patterns, each with a value.  A pattern is a
 * name or an address that may start or end with '*', which stands for
 * any run of characters.
 */
public class HostTable
{
    private LinkedHashMap patterns = new LinkedHashMap();

    public HostTable() { }

    /**
     * Add a pattern; a '*' anywhere but at its start or end is an error.
     */
    public synchronized void add(String pattern, Object value) throws HostListException
    {
        // The interior check runs only above two characters, so "*" and "**" are accepted. Adding
        // an existing pattern again replaces its value but keeps its place.
        if (pattern.length() == 0 ||
            (pattern.length() > 2 && pattern.substring(1, pattern.length() - 1).indexOf('*') >= 0))
            throw new HostListException(pattern);
        patterns.put(pattern, value);
    }

    /**
     * The value of the first pattern that matches the host, or null.
     */
    public synchronized Object lookup(String host)
    {
        for (Iterator i = patterns.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry e = (Map.Entry) i.next();
            String p = (String) e.getKey();
            boolean lead = p.startsWith("*");
            boolean trail = p.length() > 1 && p.endsWith("*");
            String core = p.substring(lead ? 1 : 0, trail ? p.length() - 1 : p.length());
            if (lead && trail ? host.indexOf(core) >= 0
                : lead ? host.endsWith(core)
                : trail ? host.startsWith(core)
                : host.equals(core))
                return e.getValue();
        }
        return null;
    }
}
