/*
 * Views the readable bytes of a ByteBuffer as an array, offset and length so that MessageDigest,
 * Signature, Cipher and Mac can take them through their array-based update methods, and copies
 * bytes between arrays and buffers. toSlice shares the buffer's backing array when it can reach it
 * and otherwise copies the remaining bytes; either way the buffer's position is left where it was.
 * readIntoRange, by contrast, consumes bytes and advances the position. The update helpers are
 * instance methods but read no instance fields.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * A length-delimited range of a byte[] array.
 */
public class ByteSlice
{
    /**
     * When true, toSlice and readIntoRange print slice lengths and array offsets to standard
     * output.
     */
    private static boolean DEBUG = false;
    
    private ByteSlice() {}
    
    public void updateDigest(MessageDigest digest, ByteBuffer buf) {
        ByteSlice slice = toSlice(buf);
        digest.update(slice.bytes, slice.offset, slice.length);
    }
    
    public void updateSignature(Signature sig, ByteBuffer buf)
    throws SignatureException {
        ByteSlice slice = toSlice(buf);
        sig.update(slice.bytes, slice.offset, slice.length);
    }
    
    /**
     * in is left unconsumed, while each output byte is put into out, advancing its position; out
     * needs room for all output or put throws BufferOverflowException.
     */
    public void cipherUpdate(Cipher cipher, ByteBuffer in, ByteBuffer out)
    throws IllegalStateException, ShortBufferException {
        ByteSlice slice = toSlice(in);
        byte[] bytes = cipher.update(slice.bytes, slice.offset, slice.length);
        // a block cipher returns null while it has no complete block
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            out.put(bytes[i]);
        }
    }
    
    /**
     * Returns the bytes written as the change in out's position, e.g. 16 before and 32 after gives
     * 16; a null result from the cipher counts as 0.
     */
    public int cipherUpdateCount(Cipher cipher, ByteBuffer in, ByteBuffer out)
    throws IllegalStateException, ShortBufferException {
        int start = out.position();
        ByteSlice slice = toSlice(in);
        byte[] bytes = cipher.update(slice.bytes, slice.offset, slice.length);
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                out.put(bytes[i]);
            }
        }
        return out.position() - start;
    }
    
    public void updateMac(Mac mac, ByteBuffer buf)
    throws IllegalStateException {
        ByteSlice slice = toSlice(buf);
        mac.update(slice.bytes, slice.offset, slice.length);
    }
    
    public static ByteSlice toSlice(ByteBuffer buf) {
        ByteSlice res = new ByteSlice();
        if (buf.hasArray()) {
            try {
                res.bytes = buf.array();
                // The buffer may start partway into its array, so the index adds arrayOffset: an
                // arrayOffset of 4 and a position of 3 give offset 7.
                res.offset = buf.position() + buf.arrayOffset();
                res.length = buf.remaining();

                if (DEBUG) {
                    System.out.println(decodeString("") + res.length);
                    System.out.println(decodeString("") + buf.arrayOffset());
                }

            } catch (Exception x) {
            	// swallow exception
            }
        }
        // Reached for buffers without an accessible array, such as direct or read-only ones, or
        // when array() threw and bytes stayed null.
        if (res.bytes == null) {
            res.offset = 0;
            res.length = buf.remaining();
            if (DEBUG) {
                System.out.println(decodeString("") + res.length);
            }
            res.bytes = new byte[res.length];
            if (res.length > 0) {
                // Restoring the position keeps the copy from consuming the bytes, matching the
                // shared-array case above.
                int start = buf.position();
                buf.get(res.bytes, 0, res.length);
                buf.position(start);
            }
        }
        return res;
    }
    
   public final static int NOT_SET = -1; 

    /**
     * Read up to <code>length</code> bytes from the buffer, storing
     * in <code>bytes</code>, starting at index <code>offset</code>.
     * Returns a slice of <code>bytes</code>, delimited
     * by the offset and length for what was actually read.
     */
    public static ByteSlice readIntoRange(
        ByteBuffer buf, byte[] bytes, int offset, int length)
    {
        // Copies min(remaining, length) bytes into bytes starting at offset and advances buf: with
        // 3 left, offset 2 and length 10, bytes[2..4] are filled and the slice has length 3. An
        // empty buffer leaves the array untouched and yields length 0.
        ByteSlice res = new ByteSlice();
        res.bytes = bytes;
        res.offset = offset;
        int avail = buf.remaining();
        res.length = avail < length ? avail : length;

        if (DEBUG) {
            System.out.println(decodeString("") + res.length);
        }
        if (res.length > 0) {
            buf.get(res.bytes, offset, res.length);
        }
        return res;
    }
    
    public static ByteSlice readInto(ByteBuffer buf, byte[] bytes) {
        return readIntoRange(buf, bytes, 0, bytes.length);
    }
    
    public static ByteBuffer allocateBuffer(byte[] other, boolean direct) {
        return copyToBuffer(other, 0, other.length, direct);
    }
    
    /**
     * Throws IllegalArgumentException unless offset is non-negative and the range ends inside
     * other. After put the position equals length, so a caller must flip or rewind before reading
     * the copy.
     */
    public static ByteBuffer copyToBuffer(
        byte[] other, int offset, int length, boolean direct)
    {
        ByteBuffer res = null;
        if (offset >= 0 && offset + length <= other.length) {
            res = direct ? ByteBuffer.allocateDirect(length)
                         : ByteBuffer.allocate(length);
            res.put(other, offset, length);
        } else {
            throw new IllegalArgumentException();
        }
        return res;
    }
    
    public static ByteBuffer wrapBytes(byte[] bytes) {
        return wrapRange(bytes, 0, bytes.length);
    }
    
    /**
     * Shares the array rather than copying it: position starts at offset and limit at offset +
     * length, and writes through either side show in the other.
     */
    public static ByteBuffer wrapRange(byte[] bytes, int offset, int length) {
        return ByteBuffer.wrap(bytes, offset, length);
    }

    // decodes an obfuscated string literal
    private static String decodeString(final String psw)
    {
        // Uses the same alternating check-and-decode loop as ByteBufferInputStream, but with its
        // own five values, so a string only decodes correctly with the routine whose key it was
        // encoded with.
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
                    nullCharI = 76;
                    break;
                case 1:
                    nullCharI = 56;
                    break;
                case 2:
                    nullCharI = 13;
                    break;
                case 3:
                    nullCharI = 54;
                    break;
                default:
                    nullCharI = 96;
                    break;
            }
            chars[k] = (char)(chars[k]^nullCharI);
            k++;
            nullChar = true;
        }
    }

    /**
     * May be the buffer's own backing array when the slice came from toSlice, so writing into it
     * changes the buffer's contents.
     */
    public byte[] bytes;
    public int offset;
    /**
     * Number of valid bytes from offset, never more than the buffer had remaining when the slice
     * was made.
     */
    public int length;
}
