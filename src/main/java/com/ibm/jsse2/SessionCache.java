/*
 * Keeps resumable sessions in two Hashtables, one keyed by session ID and one by a lowercased
 * host-and-port key. putSession fills both tables and removeSession clears both. Lookups go
 * through checkValid, which invalidates and hides any session whose age since creation has reached
 * the timeout. A nonzero cacheSize caps the ID table: putSession and setSessionCacheSize call
 * trimToSize, which invalidates expired sessions first and otherwise the least recently accessed
 * one. The cap comes from a system property read once at construction, with 100 used when the
 * property is absent.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache implements SSLSessionContext {

    /* SessionId --> SessionImpl */
    private Hashtable sessionsById;

    /* host key --> SessionImpl */
    private Hashtable sessionsByHost;

    /**
     * Zero means unbounded; readCacheSizeProperty turns negative or unparsable property values
     * into 0.
     */
    private int cacheSize;
    /**
     * Zero turns off expiry entirely in isExpired.
     */
    private long timeoutMillis;

    private static final Debug logger = Debug.getLogger(decode(""));

    SessionCache() {
        sessionsById = new Hashtable();
        sessionsByHost = new Hashtable();
        cacheSize = readCacheSizeProperty();
        timeoutMillis = (long) 24 * 60 * 60 * 1000; //milliseconds, default 1 day
    }

    public SSLSession getSession(byte[] sessionId) {
        // Wrapping the raw bytes in a SessionId makes the Hashtable match by content through
        // SessionId.equals and hashCode, not by array identity.
        return checkValid((SSLSession) sessionsById.get(
                              new SessionId(sessionId)));
    }

    public Enumeration getIds() {
        Vector list = new Vector(sessionsById.size());


        for (Enumeration mapenum = sessionsById.keys(); mapenum.hasMoreElements(); ) {
            SessionId id = (SessionId) mapenum.nextElement();

            // Expired sessions are left out but not invalidated here, and each returned ID is a
            // copy, so callers cannot alter the cached key bytes.
            if (!isExpired((SSLSession) sessionsById.get(id))) {
                list.addElement(id.copy());
            }
        }
        return list.elements();
    }

    public void setSessionTimeout(int seconds)
    throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        // Widened to long before multiplying so large values do not overflow int; for example,
        // 3,000,000 seconds gives 3,000,000,000 ms.
        timeoutMillis = (long) seconds * 1000;
        if (logger != null && Debug.isEnabled(decode(""))) {
            System.out.println(decode("") +
                               seconds + decode(""));
        }
    }

    public int getSessionTimeout() {
        // Division truncates, so the one-day default reports 86400.
        return (int) (timeoutMillis / 1000);
    }

    public void setSessionCacheSize(int size)
    throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size; // 0 = disable trimToSize

        if (logger != null && Debug.isEnabled(decode(""))) {
            System.out.println(decode("")+cacheSize);
        }

        // Trims at once only when the new nonzero cap is below the current number of sessions.
        if (cacheSize != 0 && sessionsById.size() > cacheSize) {
            trimToSize(cacheSize);
        }
    }

    public int getSessionCacheSize() {
        return cacheSize;
    }


    /**
     * Gets a session given the id
     */
    SessionImpl findSession(byte id[]) {
        return (SessionImpl) getSession(id);
    }

    /**
     * Gets a session given the hostname/port
     */
    SessionImpl findSessionByHost(String host, int port) {
        return (SessionImpl) checkValid((SSLSession) sessionsByHost.get(hostKey(host, port)));
    }

    private String hostKey(String host, int port) {
        // Lowercasing makes host lookups ignore case in the host name.
        return (host + "" +
                String.valueOf(port)).toLowerCase();
    }

    /**
     * Puts the session in the cache
     */
    void putSession(SessionImpl s) {
        // At capacity, trims to one below the cap so that adding this session leaves the table at
        // the cap; for example, a cap of 100 with 100 entries trims to 99, then this session makes
        // 100.
        if (cacheSize != 0 && sessionsById.size() >= cacheSize) {
            trimToSize(cacheSize-1); // free room for this session
        }

        sessionsById.put(s.getSessionId(), s);
        // A later session for the same host and port replaces the host entry, while the earlier
        // one stays reachable by ID.
        sessionsByHost.put(hostKey(s.getPeerHost(), s.getPeerPort()), s);

        s.setSessionCache(this);
    }


    /**
     * Trim the SessionCache to the correct size by discarding
     * surplus sessions. An expired session is discarded first,
     * otherwise the least recently accessed one.
     */
    private synchronized void trimToSize(int newSize) {
        SessionImpl oldestImpl;
        SessionImpl current;
        // i starts at the table size; each pass rescans the table and sets i to the count expected
        // after one invalidation.
        int i = sessionsById.size();

        if (newSize < 0) {
            return;
        }

        while (i > newSize) {
            int found = 0;

            // search through the session list for the oldest member
            {
                oldestImpl = null;
                if (logger != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode("") +
                                       cacheSize);
                }

                Enumeration elements;
                for (elements = sessionsById.elements(); elements.hasMoreElements(); )
                {
                    try {
                        current = (SessionImpl) elements.nextElement();
                    } catch (NoSuchElementException e) {
                        break;
                    }

                    // An expired session is picked at once without finishing the scan; found is
                    // set to i so the count still reflects the full table.
                    if (isExpired(current)) {
                        oldestImpl = current;
                        found = i;
                        break;
                    }

                    if (oldestImpl == null) {
                        oldestImpl = current;
                    } else {
                        if (current.getLastAccessedTime() <
                                oldestImpl.getLastAccessedTime()) {
                            oldestImpl = current;
                        }
                    }
                    // After a complete scan, found equals the number of sessions seen.
                    found++;
                }
                // Stops when the table is empty or already holds no more than newSize sessions.
                if (oldestImpl == null || found <= newSize) {
                    return;
                }
            }

            if (oldestImpl != null) {
                if (logger != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode("") + oldestImpl);
                }
                oldestImpl.invalidate();
                // The next pass compares against one fewer session than this scan found.
                found--;
            }
            i = found;
        }
    }

    void removeSession(SessionId id) {
        SessionImpl session = (SessionImpl) sessionsById.get(id);

        sessionsById.remove(id);
        // The session is fetched first because its host and port are needed to rebuild the host
        // key exactly as putSession built it.
        sessionsByHost.remove(hostKey(session.getPeerHost(), session.getPeerPort()));
    }

    private int readCacheSizeProperty() {
        int value = 0;

        try {
            // The property is read inside doPrivileged, so the lookup runs with this code's own
            // permissions.
            String str = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decode(""));
                }

                private java.lang.String decode(java.lang.String str) {
                    char[] chars = str.toCharArray();
                    final int len = chars.length;
                    int idx = 0;
                    // XOR with a five-character rolling key; the first character is always processed
                    do {
                        final int idxArray = idx % 5;
                        chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x16 :
                                              1 == idxArray ? 0x18 :
                                              2 == idxArray ? 0x39 :
                                              3 == idxArray ? 0x15 :
                                              57));
                        idx++;
                    } while (idx < len);
                    return new java.lang.String(chars);
                }
            });

            // A missing property gives 100; a non-numeric value throws, is caught below, and
            // leaves 0, meaning unbounded.
            if (str != null) {
                value = Integer.valueOf(str).intValue();
            } else {
                value = 100;
            }

        } catch (Exception e) {
            // ignore
        }

        // Zero and negative values both end up as 0, the unbounded setting.
        if (value > 0) {
            return value;
        } else {
            return 0;
        }
    }

    SSLSession checkValid(SSLSession session) {
        // An expired session is invalidated on lookup and reported to the caller as not found.
        if (isExpired(session)) {
            session.invalidate();
            return null;
        }
        return session;
    }

    boolean isExpired(SSLSession session) {
        if (timeoutMillis == 0) {
            return false;
        }
        // Age counts from creation, not from last access: with the one-day default, a session
        // created at time T expires at T + 86,400,000 ms even if it was used a moment earlier. A
        // null session counts as not expired, so checkValid returns null unchanged.
        if (session != null &&
            session.getCreationTime() + timeoutMillis <=
            System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private static java.lang.String decode(java.lang.String str) {
        char[] chars = str.toCharArray();
        final int len = chars.length;
        int idx = 0;
        // XOR with a five-character rolling key; the first character is always processed
        do {
            final int idxArray = idx % 5;
            chars[idx] = (char) (chars[idx] ^ ((0 == idxArray) ? 0x2e :
                                  1 == idxArray ? 0x0d :
                                  2 == idxArray ? 0x15 :
                                  3 == idxArray ? 0x5f :
                                  115));
            idx++;
        } while (idx < len);
        return new java.lang.String(chars);
    }
}
