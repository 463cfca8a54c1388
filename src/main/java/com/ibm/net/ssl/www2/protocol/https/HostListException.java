/*
 * Checked, so every caller of HostTable.add must catch or declare it.
 */
package com.ibm.net.ssl.www2.protocol.https;

/**
 * Thrown for a malformed pattern of a {@link HostTable}; the message is
 * the pattern.
 */
public class HostListException extends Exception
{
    public HostListException(String pattern)
    {
        super(pattern);
    }
}
