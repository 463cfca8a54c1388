/*
 * Pools idle HttpClient connections in lists keyed by destination, so get hands back the most
 * recently stored one and put closes the oldest once a destination already holds five. Each stored
 * connection carries an absolute expiry time. closeExpired drops and closes the stale ones, both
 * on every get and from a daemon reaper thread. put starts that thread when none is running, and
 * the thread ends itself once the map is empty. Every access to the map and to the reaper field
 * happens under this object's lock.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Idle connections kept alive, by destination (protocol, host, port and
 * key), until their keep-alive timeout runs out.  A daemon thread closes
 * the expired ones while the cache is not empty.
 */
class KeepAliveCache implements Runnable
{
    // seconds a connection is kept when the server gave no timeout;
    // also how often the expired ones are closed
    private static final int DEFAULT_TIMEOUT = 5;
    // idle connections kept for one destination
    private static final int MAX_PER_DESTINATION = 5;

    /**
     * Maps each destination to a list of Idle entries, oldest first; a list is removed once it is
     * empty, so an empty map means no connection is held.
     */
    private HashMap idle = new HashMap();
    private Thread reaper;

    private static class Idle
    {
        HttpClient conn;
        long expires;
    }

    /**
     * Take an idle connection to the destination out of the cache; null if
     * there is none.
     */
    synchronized Object get(URL url, Object key)
    {
        // Running this first means an expired connection is never handed out.
        closeExpired();
        Object d = destination(url, key);
        ArrayList list = (ArrayList) idle.get(d);
        if (list == null)
            return null;
        // Takes the newest entry, which is the one with the most time left.
        Idle e = (Idle) list.remove(list.size() - 1);
        if (list.isEmpty())
            idle.remove(d);
        return e.conn;
    }

    /**
     * Keep the connection for the next request to the destination.
     */
    synchronized void put(URL url, Object key, HttpClient c)
    {
        Object d = destination(url, key);
        ArrayList list = (ArrayList) idle.get(d);
        if (list == null)
            idle.put(d, list = new ArrayList());
        // At the limit the oldest entry, at index 0, is closed and dropped to make room.
        if (list.size() >= MAX_PER_DESTINATION)
            ((Idle) list.remove(0)).conn.closeSocket();
        Idle e = new Idle();
        e.conn = c;
        int timeout = c.getKeepAliveTimeout() > 0 ? c.getKeepAliveTimeout() : DEFAULT_TIMEOUT;
        // Example: a server timeout of 0 falls back to 5 seconds, so the entry expires at now plus
        // 5000 ms.
        e.expires = System.currentTimeMillis() + timeout * 1000L;
        list.add(e);
        // Checked under the lock, so at most one reaper runs; run clears the field under the same
        // lock before it exits.
        if (reaper == null)
        {
            reaper = new Thread(this);
            reaper.setDaemon(true);
            reaper.start();
        }
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // An interrupt only cuts the sleep short, and the loop goes on.
                Thread.sleep(DEFAULT_TIMEOUT * 1000L);
            }
            catch (InterruptedException e) { }
            synchronized (this)
            {
                closeExpired();
                if (idle.isEmpty())
                {
                    // Clearing the field lets the next put start a fresh reaper.
                    reaper = null;
                    return;
                }
            }
        }
    }

    private void closeExpired()
    {
        long now = System.currentTimeMillis();
        for (Iterator d = idle.values().iterator(); d.hasNext(); )
        {
            ArrayList list = (ArrayList) d.next();
            for (Iterator i = list.iterator(); i.hasNext(); )
            {
                Idle e = (Idle) i.next();
                if (e.expires <= now)
                {
                    e.conn.closeSocket();
                    i.remove();
                }
            }
            if (list.isEmpty())
                d.remove();
        }
    }

    private static Object destination(URL url, Object key)
    {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // A missing port (-1) becomes the scheme's default, so an https URL without a port gets
        // 443, and the host is lowercased. Arrays.asList compares and hashes element by element,
        // so equal destinations meet in one map entry.
        return Arrays.asList(new Object[] { url.getProtocol(), url.getHost().toLowerCase(), Integer.valueOf(port), key });
    }
}
