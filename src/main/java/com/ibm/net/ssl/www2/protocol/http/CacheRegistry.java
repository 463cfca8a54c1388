/*
 * Keeps track of the entries whose response bodies are still being read, in one registry shared by
 * all connections.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.HashSet;

/**
 * The requests whose response is being read.
 */
class CacheRegistry
{
    static final CacheRegistry registry = new CacheRegistry();

    /**
     * CacheEntry does not override equals, so entries are told apart by identity.
     */
    private HashSet entries = new HashSet();

    synchronized void add(CacheEntry e)
    {
        entries.add(e);
    }

    synchronized void remove(CacheEntry e)
    {
        entries.remove(e);
    }
}
