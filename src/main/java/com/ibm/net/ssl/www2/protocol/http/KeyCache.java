/*
 * Holds authentication keys in lists under a cache key string, one entry per path. get scans in
 * insertion order and returns the first entry whose path covers the request path. put replaces any
 * entry with an equal path, and remove drops the string once its list is empty. Every method holds
 * this object's lock.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The authentication keys by cache key string; under one string there is
 * a key for each path (protection space).
 */
class KeyCache
{
    private HashMap keys = new HashMap();

    /**
     * With a null path the first key stored under the string; otherwise
     * the first whose path is a prefix of the path, or that has no path.
     */
    synchronized HttpCacheKey get(String key, String path)
    {
        ArrayList list = (ArrayList) keys.get(key);
        for (int i = 0; list != null && i < list.size(); i++)
        {
            HttpCacheKey k = (HttpCacheKey) list.get(i);
            // Example: a key stored with path "/a/" matches "/a/b/c", and a key with a null path
            // matches every path.
            if (path == null || k.path == null || path.startsWith(k.path))
                return k;
        }
        return null;
    }

    /**
     * Store the key, replacing the one with the same path.
     */
    synchronized void put(String key, HttpCacheKey v)
    {
        ArrayList list = (ArrayList) keys.get(key);
        if (list == null)
            keys.put(key, list = new ArrayList());
        for (int i = 0; i < list.size(); i++)
        {
            String p = ((HttpCacheKey) list.get(i)).path;
            if (p == null ? v.path == null : p.equals(v.path))
                list.remove(i--);
        }
        list.add(v);
    }

    synchronized void remove(String key, HttpCacheKey v)
    {
        ArrayList list = (ArrayList) keys.get(key);
        // The string is dropped only when v was actually found and removed, so no empty list stays
        // in the map.
        if (list != null && list.remove(v) && list.isEmpty())
            keys.remove(key);
    }

    synchronized void clear()
    {
        keys.clear();
    }
}
