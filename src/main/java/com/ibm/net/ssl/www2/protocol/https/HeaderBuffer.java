/*
 * Keeps header lines in two parallel lists, so each index names one entry and every mutator
 * touches both lists at the same index. A request is built with addLine, put, set and add and
 * emitted with write. A response is parsed by setInput, which reads byte by byte and stops at the
 * blank line. Lookups scan the lists in order and take the first key that matches.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header of a request or a response: an ordered list of key/value
 * pairs.  A request line is kept as a key with a null value, a status
 * line as a value with a null key.  Keys are compared without case.
 */
public class HeaderBuffer
{
    /**
     * Entry i is keys.get(i) paired with values.get(i), so the two lists must always change
     * together.
     */
    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();

    public HeaderBuffer() { }

    /**
     * Put a line in front of all others (the request line).
     */
    public synchronized void addLine(String line, String v)
    {
        // Each call inserts at index 0, so an earlier request line moves to index 1 and write
        // would print both.
        keys.add(0, line);
        values.add(0, v);
    }

    /**
     * Set the field unless it is there already.
     */
    public synchronized void put(String k, String v)
    {
        // First value wins: when "Accept" is already there, putting "accept" leaves that entry
        // unchanged.
        if (find(k) < 0)
            add(k, v);
    }

    /**
     * Replace the value of the field, or add the field.
     */
    public synchronized void set(String k, String v)
    {
        int i = find(k);
        // Only the first matching entry is replaced; later entries with the same key keep their
        // values.
        if (i < 0)
            add(k, v);
        else
            values.set(i, v);
    }

    public synchronized void add(String k, String v)
    {
        keys.add(k);
        values.add(v);
    }

    /**
     * Overwrite the entry at index i.
     */
    public synchronized void insert(int i, String k, String v)
    {
        // ArrayList.set is used, so i must already exist. A null key written here hides the entry
        // from write.
        keys.set(i, k);
        values.set(i, v);
    }

    public synchronized String get(String k)
    {
        int i = find(k);
        // A missing key and a key whose value is null both return null.
        return i < 0 ? null : (String) values.get(i);
    }

    public synchronized String getValue(int i)
    {
        return i < 0 || i >= values.size() ? null : (String) values.get(i);
    }

    public synchronized String getKey(int i)
    {
        return i < 0 || i >= keys.size() ? null : (String) keys.get(i);
    }

    public synchronized void clear()
    {
        keys.clear();
        values.clear();
    }

    /**
     * All fields as an unmodifiable map of key to list of values; the
     * status line is under the null key.
     */
    public Map getMap()
    {
        return getMapExcluding(new String[0]);
    }

    /**
     * Like {@link #getMap()}, without the fields named.
     */
    public synchronized Map getMapExcluding(String[] names)
    {
        Map map = new LinkedHashMap();
        next:
        for (int i = 0; i < keys.size(); i++)
        {
            String k = (String) keys.get(i);
            for (int n = 0; n < names.length; n++)
            {
                // equalsIgnoreCase(null) is false, so the status line is never excluded. The
                // labeled continue skips the whole entry.
                if (names[n].equalsIgnoreCase(k))
                    continue next;
            }
            // Map keys are case-sensitive, so one field spelled in two cases gets two lists.
            List l = (List) map.get(k);
            if (l == null)
                map.put(k, l = new ArrayList());
            l.add(values.get(i));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Print each entry as "key: value" (or the key alone when the value is
     * null) and a blank line after them; entries with a null key are left out.
     */
    public synchronized void write(PrintStream ps)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            String k = (String) keys.get(i);
            String v = (String) values.get(i);
            if (k != null)
                ps.print(v == null ? k + "\r\n" : k + ": " + v + "\r\n");
        }
        ps.print("\r\n");
    }

    /**
     * Read a response header: the status line and the fields up to the
     * blank line.  Nothing after the blank line is read.
     */
    public synchronized void setInput(InputStream in) throws IOException
    {
        // Clearing first lets one buffer be reused for each response. An empty stream stores a
        // null status line.
        clear();
        add(null, readLine(in));
        addFields(in);
    }

    /**
     * Read fields up to the blank line and add them; a line that starts
     * with a space or tab continues the value before it.
     */
    public synchronized void addFields(InputStream in) throws IOException
    {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0)
        {
            int last = values.size() - 1;
            int colon = line.indexOf(':');
            // Index 0 is the status line, so last > 0 keeps a continuation from folding into it.
            // Example: "X-Long: a" followed by "  b" gives "a b".
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last > 0)
                values.set(last, values.get(last) + " " + line.trim());
            else if (colon < 0)
                add(line.trim(), null);
            else
                add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /**
     * Read one line, one byte at a time, without its CR LF (or LF); null
     * at the end of the stream.
     */
    public static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        // Reading one byte at a time leaves everything after the LF in the stream. Each byte
        // becomes the char with the same code.
        while ((c = in.read()) != -1 && c != '\n')
            line.append((char) c);
        if (c == -1 && line.length() == 0)
            return null;
        int end = line.length() - 1;
        // Only one trailing CR is removed. A last line without an LF is still returned; null comes
        // only when no byte was read.
        if (end >= 0 && line.charAt(end) == '\r')
            line.setLength(end);
        return line.toString();
    }

    // index of the first entry with key k, or -1
    private int find(String k)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            Object key = keys.get(i);
            if (k == null ? key == null : k.equalsIgnoreCase((String) key))
                return i;
        }
        return -1;
    }
}
