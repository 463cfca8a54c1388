package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 *
 * An SSL/TLS input record ... maybe just pending handshake
 * messages, maybe application data as well.  This can be used
 * in either blocking or non-blocking I/O modes.
 *
 */
final class InputRecord extends ByteArrayInputStream implements DebugConfig
{
    // handshake hash updated with the received handshake data
    private HandshakeHash		handshakeHash;

    // set once the first record has been checked for the SSLv2 format
    private boolean			started;

    // end of the data already added to the handshake hash
    private int				decoded;
    private boolean			closed;

    private boolean			enabled;

    private ProtocolVersion		version;

    private static final Debug debug = Debug.getLogger(xorString(""));
    
    // bytes of the current record read so far
    private int bytesRead; 

    InputRecord()
	{
	super (new byte [InputRecord.maxRecordSize]);
	setVersion (ProtocolVersion.minimum);
	// set counters to (no data yet saved)
	pos = 5;
	count = 5;
	decoded = count;
	bytesRead=0;
	}

    void setVersion(ProtocolVersion v)
	{ version = v; }

    ProtocolVersion getVersion() { return version; }

    /**
     * Makes the next received record be checked for the SSLv2 format again.
     */
    void clearStarted()
	{ started = false; }

    void markStarted()
	{ started = true; }

    boolean isEnabled() { return enabled; }

    void setEnabled(boolean on) { enabled = on; }

    byte getContentType() { return buf [0]; }

    void setHandshakeHash(HandshakeHash hash)
	{ handshakeHash = hash; }

    HandshakeHash getHandshakeHash() { return handshakeHash; }

    /*
     * Check the MAC digest attached to this fragment.
     */
    boolean consumeMac(SslMac mac)
	{
	int ml = mac.getMacSize();

	if (ml == 0) {
	    return true;
	}
	int messageEnd = count - ml;
	if (messageEnd < 5)		// overflow, corrupted
	    return false;
	byte sourceMac [] = mac.compute(getContentType(), buf, 5,
			messageEnd - 5);
	if (ml != sourceMac.length)	// software bug 
	    throw new RuntimeException(xorString(""));
	for (int i = 0; i < ml; i++)
	    if (buf [messageEnd + i] != sourceMac [i])
		return false;
	count -= ml;
	return true;
	}

    void decrypt(BulkCipher cipher)
	throws BadPaddingException
	{
	count = 5 + cipher.decrypt(buf, 5, count - 5);
	}

    void advance(int len)
	{
	if (len > 0) {
	    this.pos += len;
	    decoded = this.pos;
	}
	}

    void flushPending()
	{
	int remaining = pos - decoded;

	if (remaining > 0) {
		updateDigest(buf, decoded, remaining);
	    decoded = pos;
	    }
	}

    private void updateDigest(byte[] b, int off, int len)
	{
	// Dump/Debug data...
	if ((debug != null) && Debug.isEnabled(xorString(""))) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(xorString("")+len);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		hd.encodeBuffer(new ByteArrayInputStream(b, off, len),
				outStream);
		System.out.println(outStream.toString(xorString("")));
	    } catch (java.io.IOException dummy) {
	    }
	}

	handshakeHash.update(b, off, len);
	}


    /*
     * accumulate responses, handle fragments etc.
     */
    public void append (InputRecord in)
	throws IOException
	{
    	flushPending();
        if (pos > 5) {
	    int tail = count - pos;
	    if (tail != 0) {
	    	System.arraycopy (buf, pos, buf, 5, tail);
	    }
	    pos = 5;
	    decoded = pos;
	    count = 5 + tail;
        }

	int newLen = in.available() + count;
	if (buf.length < newLen) {
	    byte newBuf[] = new byte [newLen];

	    System.arraycopy (buf, 0, newBuf, 0, count);
	    buf = newBuf;
	    }
	System.arraycopy (in.buf, in.pos, buf, count, newLen - count);
	count = newLen;
	int remaining = in.decoded - in.pos;
	if (pos == 5) {
	    decoded += remaining;
	    in.pos = in.count;
	} else {
	    throw new SSLProtocolException(xorString(""));
	}
	}

    public void close()
	{
	enabled = false;
	closed = true;
	mark = 0;
	pos = count = 0;
	}

    /*
     * Reads len bytes, counting them in bytesRead; a negative read
     * result is returned as is.
     */
    private int readFully (InputStream is, byte[] b, int off, int len)
            throws IOException 
      {
        int n = 0;
        while (n < len) {
            int read = is.read(b, off + n, len - n);
            if (read < 0) {
                return read;
            }
    
            n += read;
	    bytesRead+=read;
        }
        return n;
    }
    /**
     * Receives next record.
     * <p>
     * Blocks until the bytes of the next record have been read.
     *
     * @param is stream from which to read record
     * @param os stream used to answer an SSLv2 hello
     * @exception IOException on arguments errors, EOF
     * @exception SSLException on decoding errors
     */
    public void receive(InputStream is, OutputStream os)
        throws IOException {
	// Read the record header unless it has been read already.

	if (closed) {
	    return;
	}
	if (bytesRead<5){
	    int retCode = readFully(is, buf, bytesRead, 5 - bytesRead);
	    if (retCode == -1) {
		// as per JSSE, always throw exception on EOF
		throw new EOFException(xorString(""));
	    } else if (retCode == -2){
	        bytesRead=0; // reset bytesRead
		throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
	    }else if(bytesRead != 5) {
		throw new SSLProtocolException(xorString("")+retCode);
	    }
	    pos = 5;
	    count = 5;
	    decoded = pos;
	    
	}
	
	if (!started) {
	    started = true;
		if (buf[0] < 20 ||  buf[0] > 23)
		    receiveSslv2(is, os); 
		else
		    receiveRecord(is, os);
	} else {
	    receiveRecord(is, os);
	}
	}

    private void receiveRecord(InputStream is, OutputStream os)
        throws IOException
	{
	// buf[0] = content type, already have this
	ProtocolVersion version;
	version = ProtocolVersion.forVersion(buf[1], buf[2]);
	if (version.code >= ProtocolVersion.LEGACY.code
		&& version.majorVersion <= ProtocolVersion.LATEST.majorVersion)
	    /* Check acceptable version numbers */
	    ;
	else
	    throw new SSLException(xorString("")+version);
		int bodyLen = ((0xff & buf [3]) << 8) + (0xff & buf [4]);
	if (bodyLen < 0 || bodyLen > 32767)
	    throw new SSLProtocolException(xorString("")+bodyLen
			+xorString("")+buf.length);

			if ((bodyLen + 5) > buf.length) {
	    byte newBuf [] = new byte [5 + bodyLen];
	    System.arraycopy (buf, 0, newBuf, 0, 5);
	    buf = newBuf;
	}
	
	if(bytesRead < bodyLen + 5){
			readFully(is, buf, bytesRead, bodyLen + 5 - bytesRead);
		if ((bytesRead-5) != bodyLen){
		    SSLException se=new SSLException(xorString(""));
		    if ((bytesRead-5)<bodyLen){
		        bytesRead=0; // reset bytesRead
		        throw (SSLException)se.initCause(new BufferUnderflowException());
            }
			throw se;
		}
		}

	if (bytesRead >= bodyLen + 5) {
			count = bodyLen + 5;
			bytesRead=0;
	}

	// debug output
	if ((debug != null) && Debug.isEnabled(xorString(""))) {
	    if ((count < 0) || (count > (InputRecord.maxRecordSize-5))) {
		System.out.println(Thread.currentThread().getName()
			+xorString("")
			+xorString("")
			+count);
	    }
	    System.out.println(Thread.currentThread().getName()
		+xorString("")	+version+" "
		+contentTypeName(getContentType())+xorString("")
		+available());
	}
	}

	/*
	 * Handles a first record that is not in the SSLv3+ format.
	 * An SSLv2 client hello is converted into an SSLv3 client hello.
	 */
    private void receiveSslv2(InputStream is, OutputStream os)
        throws IOException {

	/* V2 client hello: high bit of the first length byte set and
	 * message type 1. */
	if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
        
	    // Check if the version supported by the client in hello message is SSL2
	    if (ProtocolVersion.forVersion(buf[3], buf[4]) == ProtocolVersion.SSL2) {
		try {
		    os.write(emptyBody);
		    os.flush();
		} catch (Exception e) {
		    // Ignore exception
		}
		throw new SSLException(xorString(""));

	    }

	    int len = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
	    if (len < 6) {
		throw new SSLProtocolException("Invalid SSLv2 client hello length: " + len);
	    }

	    byte[] body = new byte[len];
		if (bytesRead < len + 5) {
			int retCode = readFully(is, body, bytesRead-5, 5+len-bytesRead);
	        if (retCode == -1) {
	            throw new EOFException(xorString(""));
	        } else if (retCode == -2) {
				bytesRead=0;
				throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
	        } else if ((bytesRead-5) != len) {
	            throw new SSLProtocolException(xorString(""));
	        }
			bytesRead=0;
		}

	    updateDigest(buf, 2, 3);
	    updateDigest(body, 0, len);
	    convertToV3Hello(body);
		
		decoded=count;

	    if ((debug != null) && Debug.isEnabled(xorString(""))) {
		System.out.println(Thread.currentThread().getName()
			+xorString("")
			+contentTypeName(getContentType())
			+xorString("")
			+available());
	    }
	    return;
	}
	if ((buf[0] & 0x80) != 0 && buf[2] == 4)
	    throw new SSLException(xorString(""));
	for (int i = 0; i < emptyBody.length; i++) {
	    if (buf[i] != emptyBody[i])
		throw new SSLException(xorString(""));
	}
	throw new SSLException(xorString(""));
	}

    private void convertToV3Hello(byte[] body) throws SSLException {

	// Convert a version 2.0 client hello message to version 3 by moving
	// things around. The record header must be converted to a
	// Handshake message header and then include the hello message.

	buf[0] = (byte) 22;
	buf[1] = buf[3];
	buf[2] = buf[4];

	// Smash record header so we can insert the handshake header
	// message here.

	buf[5] = (byte) 1;
	buf[9] = buf[1];
	buf[10] = buf[2];

	// The next 32 bytes are the random, taken from the challenge
	count = 11;
	int cipher_spec_len = ((body[0] & 0xff) << 8) + (body[1] & 0xff);
	int session_id_len = ((body[2] & 0xff) << 8) + (body[3] & 0xff);
	int challenge_len = ((body[4] & 0xff) << 8) + (body[5] & 0xff);

	if ((cipher_spec_len % 3) != 0
		|| cipher_spec_len + session_id_len + challenge_len > body.length - 6
		|| 48 + session_id_len + (cipher_spec_len / 3) * 2 > buf.length) {
	    throw new SSLProtocolException("Invalid SSLv2 client hello");
	}

	int p2 = 6 + cipher_spec_len + session_id_len;
	if (challenge_len < 32) {
	    for (int n=0; n < (32 - challenge_len); n++)
		buf[count++] = (byte) 0x00;
	    System.arraycopy(body, p2, buf, count, challenge_len);
	    count += challenge_len;
	}
	else {
	    System.arraycopy(body, p2 + (challenge_len - 32), buf, count, 32);
	    count += 32;
	}

	// The length of the Session Id is one byte
	buf[count++] = (byte) session_id_len;
	
	// Slap in the session id - that's easy
	p2 = p2 - session_id_len;
	System.arraycopy(body, p2, buf, count, session_id_len);
	count += session_id_len;

	/*
	 * Cipher Spec op length - this again is two bytes
	 * We calculate this later
	 */
	p2 = p2 - cipher_spec_len;
	int cs_record_len = count + 2;

	// Each SSLv2 spec is three bytes; those starting with 00 are
	// copied as two-byte SSLv3 cipher suites.
	for (int i=0; i < cipher_spec_len; ) {
	    if (body[p2 + i] == 0) {
		buf[cs_record_len++] = body[p2 + i + 1];
		buf[cs_record_len++] = body[p2 + i + 2];
	    }
	    i += 3;
	}

	int cs_len = cs_record_len - (count+2);
	buf[count++] = (byte) (cs_len >>> 8);
	buf[count++] = (byte) cs_len;

	// The cipher specs for a SSLv2 message have already been inserted

	count += cs_len;

	// All v2 messages will specify no compression

	buf[count++] = 0x01; // Length
	buf[count++] = 0x00; // Specify No compression

	// Now that we know how long assorted things are, set the
	// lengths, and reset the position.

	// Length of entire record
	buf[3] = (byte) (count - 5);
	buf[4] = (byte) ((count - 5) >>> 8);

	// Length of entire handshake message
	buf[6] = 0; // First byte always 0
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);

	pos = 5;
	}

    /**
     * Return the name of the content type.
     */
    static String contentTypeName(int value)
	{
	switch (value) {
	    case 20:
		return xorString("");
	    case 21:
		return xorString("");
	    case 22:
		return xorString("");
	    case 23:
		return xorString("");
	    default:
		return xorString("")+value;
	    }
	}

    private static final int maxRecordSize = 16665; 
    private static final int MAX_PLAINTEXT_LEN = 16384;
    private static final byte emptyBody[] = new byte [0];
    
    /** 
     * Tells whether the record data without the MAC is larger than
     * bufferSize, while bufferSize is below the maximum plaintext length.
     */
    boolean overflows(int bufferSize, SslMac mac) 
	{
	if ((count - 5 - mac.getMacSize()) > bufferSize) {

	    if (bufferSize >= MAX_PLAINTEXT_LEN) {
		return false;
	    } else {
		return true;
	    }
	} else {
	    return false;
	}
	}
        
    // Decodes an encoded string constant.
    private static String xorString(String x)
    {        
    char[] chars = x.toCharArray();
    int counter = 0;
    do 
    {
        int key;

        switch( counter % 5 ) 
        {
            case 0: key = 4; break;
            case 1: key = 67; break;
            case 2: key = 85; break;
            case 3: key = 2; break;
            default:    key = 11; break;
        }

        chars[counter] =  (char)((int)chars[counter] ^ key);
        counter++;
    }

    while( counter < chars.length );     
             
    return new String(chars);
    }
    }
