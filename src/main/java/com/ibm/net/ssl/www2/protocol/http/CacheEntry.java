/*
 * Records one request: the file it asked for, the response content type, the body range, and how
 * many body bytes have been read so far.
 */
package com.ibm.net.ssl.www2.protocol.http;

/**
 * The record of one request: its file, the content type and length of
 * the response body, and how much of the body has been read.
 */
class CacheEntry
{
    String file;
    String type;
    int start;
    /**
     * -1 until setRange gives the body length.
     */
    int length = -1;
    /**
     * Increased by the stream that reads the body; the body is finished when it reaches length.
     */
    int count;

    CacheEntry(String file, String type)
    {
        put(file, type);
    }

    void put(String file, String contentType)
    {
        this.file = file;
        this.type = contentType;
    }

    void setRange(int start, int length)
    {
        this.start = start;
        this.length = length;
    }
}
