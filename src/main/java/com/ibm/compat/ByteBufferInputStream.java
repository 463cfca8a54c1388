/*
 * Presents a ByteBuffer as an InputStream, where every read, skip, mark and reset works on the
 * buffer's own position and mark rather than on a separate cursor. Single-byte and three-argument
 * reads use the buffer directly, while read(byte[]) goes through ByteSlice.readInto. hashCode,
 * equals and toString answer for the wrapped buffer, and close leaves it untouched and still
 * readable.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * <p>Implementation of InputStream that delegates to ByteBuffer.</p>
 */
public class ByteBufferInputStream extends InputStream
{
    /**
     * Held by reference, so position changes made through this stream are seen by any other holder
     * of the buffer, and theirs by this stream.
     */
    protected ByteBuffer buffer;
    
    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }
    
    public int available() {
        return buffer.remaining();
    }
    
    public void close() throws IOException {
        // NOP
    }
    
    /**
     * readLimit is ignored; the mark lasts until the buffer itself discards it, for example when
     * its position is set below the mark.
     */
    public void mark(int readLimit){	
		buffer.mark();
    }
    
    public boolean markSupported(){	
		return true;
    }

    public int hashCode(){	
		return buffer.hashCode();
    }
    
    public boolean equals(final Object obj){
		return buffer.equals(obj);
    }
    
    public String toString(){    	
		return buffer.toString();
    }
    

    /**
     * Copies min(b.length, remaining) bytes from index 0: with 3 bytes left and an 8-byte array it
     * returns 3, with none left it returns EOF, and with an empty array it returns 0.
     */
    public int read(byte[] b) throws IOException {
        ByteSlice slice = ByteSlice.readInto(buffer, b);
        return (slice.length == 0 && b.length > 0) ? EOF : slice.length;
    }
    
    private final static int EOF = -2;

    private final static Debug debug = Debug.getLoggerWithPrefix(decodeString(""), decodeString(""));
    /**
     * len is clamped to remaining: with 5 bytes left and len 8, b[off..off+4] are filled and 5 is
     * returned. ByteBuffer.get throws IndexOutOfBoundsException when off and len do not fit inside
     * b.
     */
    public int read(byte[] b, int off, int len) {
    	int remaining = buffer.remaining();
    	// remaining is 0 if end of buffer reached
    	if (remaining <= 0) {
    		if ((debug != null) && Debug.isEnabled(decodeString(""))) {
    		   debug.println(decodeString(""));
    		}
    		return EOF; // end of stream
    	}
    	if (len > remaining) {
    		len = remaining;
    	}
    	buffer.get(b, off, len);
    	return len;
    }

    /**
     * With no mark set, the position goes to 0 and is marked there, so this reset and every later
     * one land at 0.
     */
    public void reset() {
        try {
            buffer.reset();
        } catch (InvalidMarkException ex) {
            // no mark: back to the start
            buffer.position(0);
            buffer.mark();
        }
    }
    
    /**
     * Moves at most to limit: at position 2 with limit 10, n=5 gives position 7 and returns 5,
     * while n=20 stops at 10 and returns 8. The int cast cannot overflow because pos never passes
     * limit.
     */
    public long skip(long n) {
        int start = buffer.position();
        long pos;
        if (n >= buffer.remaining()) {
            pos = buffer.limit();
        } else {
            pos = buffer.position() + n;
        }
        buffer.position((int) pos);
        return pos - start;
    }
    
    public int read() {
        try {
            // Masking turns a signed byte into 0..255, e.g. -1 becomes 255, so a data byte can
            // never equal the negative EOF value.
            return buffer.get() & 0xff;
        } catch (BufferUnderflowException ex) {
            return EOF;
        }
    }

    
    /**
     * Decodes an obfuscated string literal by XOR-ing each char with a
     * key that cycles over five values.
     * @param psw Encoded string.
     * @return Corresponding clear text string.
     */
    private static String decodeString(final String psw)
    {
        // Each char at index k is XORed with one of five values chosen by k % 5, so index 7 uses
        // the value for case 2; since XOR undoes itself, the same routine both encodes and
        // decodes.
        final char[] chars = psw.toCharArray();
        final int pswLen = chars.length;
        int k = 0;

        // a single char is decoded before the first bounds check
        boolean nullChar = pswLen > 1;
        while (true) {
            if (nullChar) {
                if (k >= pswLen) return new String(chars);
                nullChar = false;
                continue;
            }
            int nullCharI;
            switch (k % 5) {
                case 0:
                    nullCharI = 107;
                    break;
                case 1:
                    nullCharI = 94;
                    break;
                case 2:
                    nullCharI = 118;
                    break;
                case 3:
                    nullCharI = 40;
                    break;
                default:
                    nullCharI = 24;
                    break;
            }
            chars[k] = (char)(chars[k]^nullCharI);
            k++;
            nullChar = true;
        }
    }
}
