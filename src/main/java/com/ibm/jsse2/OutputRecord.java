package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

import javax.net.ssl.SSLException;

/**
 *
 * An SSL/TLS output record ... maybe just pending handshake
 * messages, maybe application data as well.
 *
 */
final class OutputRecord extends ByteArrayOutputStream implements DebugConfig
{
    // handshake hash updated with the written handshake data
    private HandshakeHash	handshakeHash;

    private int		        flushed;
    private boolean             firstRecord;
    private final byte		contentType;

    private ProtocolVersion     version; // the outer version of the record.
    private ProtocolVersion     negotiatedVersion; // the negotiated version.

    private static final Debug debug = Debug.getLogger(xorString(""));
    // SSLv2 cipher kind (first and third byte) of the v3 suites 0x00,0x00-0x0A; -1 where there is none
    private static int v2KindFirstBytes [] = { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
    private static int v2KindThirdBytes [] = { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };
    
    // constructor
    OutputRecord(byte contentType)
	{
	super (OutputRecord.sizeFor (contentType));
	version = ProtocolVersion.current;
	negotiatedVersion = ProtocolVersion.minimum;
	firstRecord = true;
	// set counters to (no data yet saved)
	count = 5;
	this.contentType = contentType;
	flushed = count;
	}

    private static int sizeFor(byte contentType)
	{
	switch (contentType) {
	    case 20:
	    case 21:
		return 283;
	    default:
		return OutputRecord.maxRecordSize;
	    }
	}
	
    synchronized void setVersion(ProtocolVersion v)
	{
	version = v;
	}

    synchronized void setNegotiatedVersion(ProtocolVersion pv)
	{
	negotiatedVersion = pv;
	}

	/*
	 * Clear out any existing buffered data ... but don't get rid
	 * of the buffers.
	 */
    public synchronized void reset()
	{
	super.reset();
	count = 5;
	flushed = count;
	}

    void setHandshakeHash(HandshakeHash hash)
	{ handshakeHash = hash; }

    /*
     * Compute and update the digest used in Finished messages.
     */
    void flushRecord()
	{
	int remaining = count - flushed;

	if (remaining > 0) {
		updateDigest(buf, flushed, remaining);
		flushed = count;
	}
	}

    private void updateDigest(byte[] b, int off, int len)
	{
	// Dump/Debug data...
	if ((debug != null) && Debug.isEnabled(xorString(""))) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder();
		System.out.println(xorString("")
			+len);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		hd.encodeBuffer(new ByteArrayInputStream (b, flushed, len),
				outStream);
		System.out.println(outStream.toString(xorString("")));
	    } catch (java.io.IOException dummy) {
	    }
	}

	handshakeHash.update(b, flushed, len);
	flushed = count;
	}


    /**
     * Indicates if this object holds any (encrypted) data.
     */
    boolean isEmpty() { return count == 5; }

    /**
     * Adds the record MAC, hashing handshake data first.
     */
    void flushEncrypted(SslMac mac)
        throws IOException
	{
	if (contentType == 22) {
	    flushRecord();
	}

	if (mac.getMacSize() != 0) {
	    write(mac.compute(contentType, buf, 5, count-5));
	}
	}

    void encrypt(BulkCipher cipher)
	{
	count = 5 + cipher.encrypt(buf, 5, count - 5);
	}

    /**
     * Returns how much room remains in this data record.
     */
    final int remainingCapacity()
	{ return OutputRecord.maxDataSize - (count - 5); }

    final byte getContentType() { return contentType; }


    /**
     * Writes the record to the stream; a first client hello that has
     * to be SSLv2 compatible is written in the SSLv2 format.
     */
    void writeRecord(OutputStream os)
        throws IOException
	{
	if (count == 5)
	    return;
	
	int dataLen = count - 5;
	
	if (dataLen < 0)
            throw new SSLException(xorString("")
				    + dataLen);

	if ((debug != null) && (Debug.isEnabled(xorString("")) ||
			Debug.isEnabled(xorString(""))) &&
			(((debug != null) &&
		  	Debug.isEnabled(xorString("")))
			|| (getContentType() == 20))) {
	    System.out.println(Thread.currentThread().getName()
		+xorString("")
		+version+" "
		+InputRecord.contentTypeName(getContentType())
			+xorString("")
			+dataLen);
	}
	
	if (firstRecord && isClientHello()) {
	    byte newB[] = new byte[dataLen - 4];
	    System.arraycopy(buf, 9, newB, 0, newB.length);
	    
	    convertClientHello(newB);
		
			handshakeHash.reset();
			flushed=2;
			flushRecord();
	    if ((debug != null) && Debug.isEnabled(xorString(""))) {
		System.out.println(Thread.currentThread().getName()
				+ xorString("")
				+ xorString("")
				+ (count - 2));
	    }
	} else {
	    // write the record header and flush the message
	    buf[0] = contentType;
	    buf[1] = version.majorVersion;
	    buf[2] = version.minorVersion;
	    buf[3] = (byte)(dataLen >> 8);
	    buf[4] = (byte)(dataLen);
	}
	
	firstRecord = false;
	os.write(buf, 0, count);
	
	reset();
	}
    
    /**
     * Like writeRecord, but copies the record into the given buffers
     * and returns the number of bytes written.
     */
    int fillBuffers(ByteBuffer[] dsts, boolean resetToMark)throws IOException 
	{
	if (this.count == 5){
		return 0;
		}
	
	int dataLen = this.count - 5;
	
	if (dataLen < 0)
		{
            throw new SSLException(xorString("")
				    + dataLen);
		}

	if ((debug != null) 
		&& (Debug.isEnabled(xorString("")) 
				|| Debug.isEnabled(xorString(""))) 
				&& (((debug != null) 
					&& Debug.isEnabled(xorString("")))
					|| (getContentType() == 20)))
		{
		System.out.println(Thread.currentThread().getName()
			+xorString("")
			+version+" "
			+InputRecord.contentTypeName(getContentType())
			+xorString("")
			+dataLen);
		}
	
	if (this.firstRecord && isClientHello())
		{
			byte newB[] = new byte[dataLen - 4];
			System.arraycopy(this.buf, 9, newB, 0, newB.length);
	    
			convertClientHello(newB);
		
			handshakeHash.reset();
			this.flushed=2;
			flushRecord();
			if ((debug != null) && Debug.isEnabled(xorString("")))
				{
				System.out.println(Thread.currentThread().getName()
						+ xorString("")
						+ xorString("")
						+ (this.count - 2));
				}
		} 
	else 
		{
			// write the record header and flush the message
			this.buf[0] = this.contentType;
			this.buf[1] = this.version.majorVersion;
			this.buf[2] = this.version.minorVersion;
			this.buf[3] = (byte)(dataLen >> 8);
			this.buf[4] = (byte)(dataLen);
		}
	
	this.firstRecord = false;
	 
	// total number of available bytes in dsts buffers
	int bytesAvailable=0;
	for (int j=0;j<dsts.length;j++)
		{
		bytesAvailable += dsts[j].remaining();
		}

	if (bytesAvailable < this.count)
		{
			reset();
			throw (IOException)new IOException().initCause(new BufferOverflowException());
		}

	// write bytes of this.buf to ByteBuffers in dsts
	int bufIndex=0;
	int bytesLeftInBuf=this.count;
	int bytesWritten=this.count;
	for (int i=0;i<dsts.length;i++)
		{
			if(!resetToMark){
				dsts[i].mark();
			}
			int remaining = dsts[i].remaining();
			int startBuff = dsts[i].position();

			if (bytesLeftInBuf>remaining)
				{
				dsts[i].put(this.buf,bufIndex, remaining);
				bufIndex+=remaining;
				bytesLeftInBuf-=remaining;
				}else if(bytesLeftInBuf>0) 
					{
					dsts[i].put(this.buf,bufIndex, bytesLeftInBuf);
					bytesLeftInBuf=0;
					}
			if (resetToMark)
				{
				dsts[i].limit(dsts[i].position());
				dsts[i].position(startBuff);
				try
					{						
					dsts[i].reset();
					} 
				catch(InvalidMarkException e) 
					{
					} 
				}
		}
	
	reset();

	return bytesWritten;
	}

    private boolean isClientHello() {
	return ( firstRecord 
	     && (negotiatedVersion == ProtocolVersion.SSL2)
	     && (contentType == 22)
	     && (buf[5] == 1)
	     && (buf[43] == 0)); // no session id
	     
    }

    /**
     * Convert a version 3.0 client hello message to version 2.0 by moving
     * things around.
     */
    private void convertClientHello(byte[] newB) throws SSLException {
       
       	int pos = 34;
	// session id len and session id
	pos += 1 + newB[pos];

	// Number of cipher suites in this hello message
	//  - we divide by 2 because they are two bytes per cipher suite
	int cipherNum  = (((0xff & newB[pos]) << 8) 
	                          + (0xff & newB[pos + 1])) / 2;
	pos += 2;
	int written = 0;

	count = 11;
	// Handle the cipher suites actually in the v3 message.
	for (int i=0; i < cipherNum; i++) 
	   written +=
	        appendCipherSuite(newB[pos++], newB[pos++]);

	buf[2] = 1; // V2 message type: client hello
	buf[3] = newB[0]; // version of client...
	buf[4] = newB[1]; // minor version of client..
	    
        // cipher spec length
	buf[5] = (byte) (written >>> 8);
	buf[6] = (byte) (written);
	buf[7] = 0; // no session id
	buf[8] = 0; // no session id
	buf[9] = 0; // challenge length
	buf[10] = 32; // challenge length

	System.arraycopy(newB, 2, buf,  count, 32);
	count += 32;
	count = count-2;//strip off the head size...
	buf[0]=(byte)(count >>> 8);
	buf[0] = (byte)(buf[0] | 0x80);
	buf[1]=(byte)(count);
	count+=2;

    }

    private int appendCipherSuite(byte one, byte two) {
	buf[count++] = (byte) 0x00;
	buf[count++] = one;
	buf[count++] = two;
	if (((two & 0xff)  <= 10) && (v2KindFirstBytes[two] != -1) ) {
	    buf[count++] = (byte) v2KindFirstBytes[two];	    
	    buf[count++] = (byte) 0;
	    buf[count++] = (byte) v2KindThirdBytes[two];
	    return 6;
	}
	return 3;
	}

    boolean overflows(int bufferSize, SslMac mac, BulkCipher cipher) {
	// adjust for the MAC and the cipher's padding
	int remaining = (count - 5) + mac.getMacSize();
	remaining = cipher.paddedLength(remaining);
	remaining += 5;
	if (remaining <= bufferSize) {
	    return false;
	} else {
	    return true;
	}
    }

    private static final int maxDataSize = 16384; 
    private static final int maxRecordSize = 16665;

    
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
case 0: key = 27; break;
case 1: key = 82; break;
case 2: key = 81; break;
case 3: key = 101; break;
default:    key = 120; break;
}

chars[counter] =  (char)((int)chars[counter] ^ key);
counter++;
}

while( counter < chars.length );     

 return new String(chars);


 }
    }
