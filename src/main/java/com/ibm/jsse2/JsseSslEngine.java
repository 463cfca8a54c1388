/*
 * Runs a TLS engine as a state machine over caller-supplied ByteBuffers. wrap either turns
 * application data into protected records, or drains handshake and alert records queued in
 * recordBuffer into the caller's buffers. unwrap reads one record, decrypts it, checks its MAC,
 * and dispatches it by content type: to the handshaker, to the read-cipher switch, to alert
 * handling, or to copying application data out. A ClientHandshaker or ServerHandshaker is built
 * for each handshake and calls back through the ConnectionContext methods (writeRecord,
 * updateWriteState, setProtocolVersion, sendFatalAlert) to queue records and install keys. The
 * state field moves from INITIAL through HANDSHAKING, ESTABLISHED and APP_DATA to the closing
 * states and CLOSED. The engine's own monitor guards state and the handshaker, while lock orders
 * record writes into the shared recordBuffer.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;

/**
 * the implementation of the SSLEngine class.
 */

final class JsseSslEngine extends ProtoSSLEngine implements ConnectionContext {
	// constants
	// ---------------------- begin - internal states of the engine ---------------------------
	private static final int STATE_INITIAL = 1; // in the initial state
	/**
	 * The state values are also compared by order (sendAlertRecord tests state >= STATE_CLOSED,
	 * unwrapRecord tests state <= STATE_INITIAL), so renumbering them changes behaviour.
	 */
	private static final int STATE_ESTABLISHED = 2; // handshake completed
	private static final int STATE_HANDSHAKING = 3; // a new handshake is in progress
	private static final int STATE_APP_DATA = 4; // application data exchanged after the handshake
	private static final int STATE_CLOSING_OUT = 5;
	private static final int STATE_CLOSING_IN = 6; // one direction has been closed
	/**
	 * shutdownInput and shutdownOutput pick this state only when the engine is still in
	 * STATE_INITIAL; from any other state they pick STATE_CLOSING_IN.
	 */
	private static final int STATE_CLOSING = 7; // closed before the handshake completed
	private static final int STATE_CLOSED = 8;
	// ---------------------- end - internal states of the engine ------------------------------

	private final static int APP_BUFFER_SIZE = 16384;
	/**
	 * 16384 + 2048 = 18432 bytes: one full plaintext record plus room for the header, MAC and
	 * padding; it also sizes recordBuffer in initialize.
	 */
	private final static int PACKET_BUFFER_SIZE = APP_BUFFER_SIZE + 2048;

	// private variables
	private String peerHost;
	/**
	 * Left at 0, with peerHost null, when the one-argument constructor is used.
	 */
	private int peerPort;

	/**
	 * Stored in clientAuthMode and handed to ServerHandshaker; setNeedClientAuth and
	 * setWantClientAuth overwrite each other, so only one of these modes holds at a time.
	 */
	static final byte CLIENT_AUTH_NONE = 0;
	static final byte CLIENT_AUTH_WANT = 1;
	static final byte CLIENT_AUTH_NEED = 2;

	private int state;
	/**
	 * Set after any alert record is written successfully; once set, shutdownInput and
	 * shutdownOutput send no close_notify.
	 */
	private boolean alertSent;
	/**
	 * Set by a change_cipher_spec record and cleared by the next handshake record; application
	 * data arriving while it is set is rejected, because the peer's Finished has to come first.
	 */
	private boolean changeCipherReceived;
	/**
	 * Once set, shutdownInput returns early; closing unwraps consult it to decide whether more
	 * input may still be read.
	 */
	private boolean inboundDone;
	/**
	 * Once set, shutdownOutput returns early; in STATE_CLOSING_IN it stops further application
	 * data from being wrapped.
	 */
	private boolean outboundDone;
	/**
	 * The first fatal error, kept for later calls: fatalError rethrows it and checkUsable wraps it
	 * in a new SSLException.
	 */
	private SSLException fatalException;

	/**
	 * Starts at 0, CLIENT_AUTH_NONE.
	 */
	private byte clientAuthMode;

	private CipherSuiteList cipherSuites;
	/**
	 * Copied into each new handshaker in createHandshaker, and into the current one by
	 * setEnableSessionCreation if its hello is not yet sent.
	 */
	private boolean sessionCreationEnabled = true;
	/**
	 * Defaults to false, so a new engine acts as a client until setUseClientMode(false) is called.
	 */
	private boolean serverMode;

	/**
	 * A plain monitor separate from the engine's own, so that record protection and buffering
	 * (writeRecord, wrapRecords, shouldSplitAppData) are ordered without taking the engine lock.
	 */
	private Object lock;

	/**
	 * The four cipher and MAC fields start as the NULL variants, so records go out and come in
	 * unprotected until updateReadState and updateWriteState install the negotiated ones.
	 */
	private SslMac readMac;
	private SslMac writeMac;
	private BulkCipher readCipher;
	private BulkCipher writeCipher;

	/**
	 * Passed to every handshaker that createHandshaker builds.
	 */
	private MessageContext messageContext;

	// Finished message processed, but pending records must be sent before reporting the
	// handshake as finished.
	private boolean finishedPending;

	/**
	 * NULL_SESSION until finishHandshake takes the handshaker's session.
	 */
	private SessionImpl session;
	/**
	 * Set to null by finishHandshake and rebuilt by createHandshaker for each renegotiation, so
	 * code that reads it must allow for null.
	 */
	private HandshakeEngine handshaker;

	/**
	 * Copied from the session when a handshake finishes; cleared when either direction shuts down.
	 */
	private SessionId sessionId;

	/**
	 * The renegotiation fields here are set through the ConnectionContext setters and cleared by
	 * shutdownInput and shutdownOutput.
	 */
	private boolean secureRenegotiation;

	private byte clientVerifyData[];
	private byte serverVerifyData[];
	private byte peerCertificateHash[];

	// Output stream buffer used by the engine
	private RecordBuffer recordBuffer;

	// Input stream buffer used by the engine
	private RecordInputStream reader;

	// Output stream buffer used by the engine
	private RecordOutput writer;

	/**
	 * The enabled protocols; copied from the message context in initialize and replaced by
	 * setEnabledProtocols.
	 */
	private ProtocolList protocols;
	/**
	 * Sent in alert records and tested by shouldSplitAppData; updated by setProtocolVersion once
	 * the handshaker has negotiated a version.
	 */
	private ProtocolVersion protocolVersion = ProtocolVersion.current;

	/**
	 * True after each write-cipher change until the first application data record goes out;
	 * shouldSplitAppData requires it to be false.
	 */
	private boolean awaitingAppData = true;

	/**
	 * Decided once at class load from a system property; createHandshaker and
	 * setEnabledCipherSuites read it to choose the suite filter of an initial client hello.
	 */
	static boolean useFallbackCiphers;

	static {
		// Logs at class load which record-splitting mode DebugConfig.splitAppData selected, if the
		// matching debug option is on.
		if (Debug.isEnabled(decodeString(""))) {
			if (DebugConfig.splitAppData) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			} else {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			}
		}
	}

	// Check if the property to not use fallback ciphers is defined
	static {
		// The property is read inside doPrivileged so that the lookup succeeds under a security
		// manager; inside run, decodeString resolves to the action's own method below and not to
		// the engine's static one.
		String fallbackOption = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperty(decodeString(""));
			}

			// Decodes a string with this action's own key.
			private String decodeString(String inString) {
				// XORs each char with a key char chosen by its index modulo 5, the same scheme as
				// the engine's decodeString but with a different key.
				char[] strArray = inString.toCharArray();
				int arrayLength = strArray.length;
				int i = 0;
				do {
					char keyChar;
					switch (i % 5) {
					case 0:
						keyChar = '\035';
						break;
					case 1:
						keyChar = '4';
						break;
					case 2:
						keyChar = '\016';
						break;
					case 3:
						keyChar = '1';
						break;
					default:
						keyChar = '\'';
					}
					strArray[i] = (char) (strArray[i] ^ keyChar);
					i++;
				} while (i < arrayLength);
				return new String(strArray);
			}
		});
		// The flag is on when the property is absent, and also when it is present with any value
		// other than the decoded string, compared ignoring case.
		if (fallbackOption != null) {
			useFallbackCiphers = !fallbackOption.equalsIgnoreCase(decodeString(""));
		} else {
			useFallbackCiphers = true;
		}
		if (Debug.isEnabled(decodeString(""))) {
			if (useFallbackCiphers) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			} else {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			}
		}
	}

	/**
	 * peerHost stays null and peerPort stays 0; initialize builds all buffers and the first
	 * handshaker.
	 */
	JsseSslEngine(MessageContext context) {
		initialize(context);
	}

	JsseSslEngine(MessageContext context, String peerHost, int peerPort) {
		this.peerHost = peerHost;
		this.peerPort = peerPort;
		initialize(context);
	}

	/**
	 * The mode may change only in STATE_INITIAL and only before the handshaker has sent anything;
	 * every other case throws IllegalArgumentException.
	 */
	public synchronized void setUseClientMode(boolean flag) {
		switch (state) {

		case STATE_INITIAL:

			/*
			 * The mode can only be changed before the first handshake message has been sent.
			 */
			if (!handshaker.isHandshakeSent()) {
				// flag is true for client mode, so the mode actually changes only when serverMode
				// equals flag; for example flag true with serverMode false keeps the current
				// handshaker, while flag false rebuilds it as a ServerHandshaker.
				if (serverMode != !flag) {
					serverMode = !flag;
					createHandshaker();
				}
				break;
			}
			throw new IllegalArgumentException(decodeString(""));
		default:
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + state);
			}
			throw new IllegalArgumentException(decodeString(""));
		}
	}

	/**
	 * True only in STATE_INITIAL; a renegotiation in STATE_HANDSHAKING reports false here.
	 */
	public boolean isHandshaking() {
		return state == STATE_INITIAL;
	}

	/**
	 * Returns what the engine needs next: pending records are wrapped first; a server
	 * waits for the ClientHello of the first handshake, otherwise the hello (or HelloRequest)
	 * is wrapped; delegated tasks are run; then the handshaker tells, except that while it
	 * waits for the peer's hello or Finished the peer's records are unwrapped.
	 */
	public synchronized SSLEngineResult.HandshakeStatus getHandshakeStatus() {
		// Queued records are reported first, even when no handshake is running, such as an alert
		// waiting during closure.
		if (!recordBuffer.isEmpty()) {
			return SSLEngineResult.HandshakeStatus.NEED_WRAP;
		}
		if ((handshaker == null) || ((state != STATE_INITIAL) && (state != STATE_HANDSHAKING))) {
			return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
		}
		if (!handshaker.isHandshakeSent()) {
			// A server's first handshake waits for the ClientHello, so NEED_UNWRAP; in every other
			// case the hello or HelloRequest is still to be wrapped.
			return (serverMode && (state == STATE_INITIAL)) ? SSLEngineResult.HandshakeStatus.NEED_UNWRAP : SSLEngineResult.HandshakeStatus.NEED_WRAP;
		}
		if (handshaker.nextPendingTask() != null) {
			return SSLEngineResult.HandshakeStatus.NEED_TASK;
		}
		try {
			ProtoSSLEngineResult.Status status = handshaker.getUnwrapStatus();
			// A hello sent and none received (pendingState -1), or the peer's Finished awaited.
			if ((status == ProtoSSLEngineResult.Status.HS_FINISHED) || ((status == ProtoSSLEngineResult.Status.HS_NEED_WRAP) && (handshaker.pendingState == -1))) {
				return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
			}
			// Any other handshaker status is mapped through a ProtoSSLEngineResult with zero byte
			// counts.
			return new ProtoSSLEngineResult(status, 0, 0).getHandshakeStatus();
		} catch (IOException e) {
			// A failure to read the status is reported as NEED_UNWRAP, not thrown.
			return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
		}
	}

	/**
	 * createHandshaker is called last because it reads state, serverMode, cipherSuites and
	 * clientAuthMode, all of which must already hold their initial values; cipher suites start
	 * from the export default list.
	 */
	private void initialize(MessageContext context) {
		this.messageContext = context;
		this.cipherSuites = CipherSuiteList.getExportDefault();
		this.protocols = new ProtocolList(context.protocols);
		this.session = SessionImpl.NULL_SESSION;
		this.state = STATE_INITIAL;

		this.readCipher = BulkCipher.NULL;
		this.readMac = SslMac.NULL;
		this.writeCipher = BulkCipher.NULL;
		this.writeMac = SslMac.NULL;
		this.lock = new Object();
		this.recordBuffer = new RecordBuffer(getPacketBufferSize());
		this.reader = new RecordInputStream(this);
		this.writer = new RecordOutput(this);
		createHandshaker();
	}

	/**
	 * Synchronized so that callers outside the engine monitor, such as checkState and checkUsable,
	 * see the latest state.
	 */
	private synchronized int getState() {
		return state;
	}

	/**
	 * Passes quietly only in STATE_INITIAL, STATE_HANDSHAKING or STATE_APP_DATA, where checkUsable
	 * returns false. Every other state, ESTABLISHED included, throws an IOException; a stored
	 * fatal error is thrown instead, wrapped by checkUsable.
	 */
	public void checkState() throws IOException {
		if (!checkUsable()) {
			if (getState() != STATE_CLOSED) {
				return;
			}
		}

		throw new IOException(decodeString(""));
	}

	/**
	 * Has no body; inbound records are read and processed in unwrapRecord.
	 */
	public void readRecord(InputRecord inputRecord) throws IOException {

	}

	/**
	 * Get the object used for synchronizing record writing on the connection.
	 */
	public Object getLock() {
		return lock;
	}

	private synchronized void setState(int newState) {
		this.state = newState;
	}

	/**
	 * Protects the record with the current write state and adds it to the record buffer.
	 * 
	 * @param record
	 *            the record to write.
	 */
	public void writeRecord(OutputRecord record) throws IOException {

		// Holding lock keeps the MAC, encryption and buffering of one record together, so records
		// from different threads cannot interleave in recordBuffer or use the MAC sequence out of
		// order.
		synchronized (lock) {
			if (!record.isEmpty()) {
				// The MAC is computed over the plaintext before encryption; swapping these two
				// steps would change the record format the peer checks.
				record.flushEncrypted(writeMac);
				record.encrypt(writeCipher);
				// The record is only queued here; it reaches the caller when a later wrap drains
				// recordBuffer.
				record.writeRecord(recordBuffer);
				recordBuffer.flush();
				// 23 = application data
				if (awaitingAppData && (record.getContentType() == 23)) {
					awaitingAppData = false;
				}
			}
		}
	}

	/**
	 * True only for TLS 1.0 or older with a padded (block) cipher, once application data has been
	 * written under the current keys, and only when splitting is configured; it selects the 1/n-1
	 * record split in wrapRecords.
	 */
	public boolean shouldSplitAppData() {
		synchronized (lock) {
			return (protocolVersion.code <= ProtocolVersion.TLS1.code) && writeCipher.usesPadding() && !awaitingAppData && DebugConfig.splitAppData;
		}
	}

	/**
	 * Returns false in the three active states, so callers go on. In any other state it returns
	 * true, unless a fatal error was stored, in which case it throws a new SSLException whose
	 * cause is that error.
	 */
	public boolean checkUsable() throws IOException {
		switch (getState()) {
		case STATE_INITIAL:
		case STATE_HANDSHAKING:
		case STATE_APP_DATA:
			return false;
		default:
		}

		if (fatalException == null) {
			return true;
		} else {
			IOException e = new SSLException(decodeString("") + fatalException);
			e.initCause(fatalException);
			throw e;
		}
	}

	/**
	 * Reads one record from the source buffers and processes it, placing application data in the
	 * destination buffers.
	 */
	private ProtoSSLEngineResult unwrapRecord(InputRecord record, ByteBuffer sslSrcArray[], ByteBuffer appDstArray[]) throws IOException {
		ProtoSSLEngineResult.Status status = null;
		int appBytesProduced = 0;
		int totalRead = 0;
		int totalDstRemaining = 0;
		// The total free space in all destinations is used by the overflow check before
		// decryption.
		for (int i = 0; i < appDstArray.length; i++) {
			totalDstRemaining += appDstArray[i].remaining();
		}

		// Build an input stream.
		InputStream in;
		int[] sslSrcPosition;
		// A single source buffer uses the simpler stream. The start positions are saved so that an
		// underflow or overflow can rewind every source, and the caller then sees nothing
		// consumed.
		if (sslSrcArray.length == 1) {
			in = new ByteBufferInputStream(sslSrcArray[0]);
			sslSrcPosition = new int[] { sslSrcArray[0].position() };
		} else {
			in = new ByteBufferArrayInputStream(sslSrcArray);
			sslSrcPosition = new int[sslSrcArray.length];
			for (int i = 0; i < sslSrcArray.length; i++) {
				sslSrcPosition[i] = sslSrcArray[i].position();
			}
		}

		// If the engine's closed then there is no point in reading any more records
		if (getState() != STATE_CLOSED) {

			try {
				// Disabled while the record is received and checked; it is enabled again only for
				// application data, just before the bytes are read out.
				record.setEnabled(false);
				record.receive(in, recordBuffer);
			} catch (SSLHandshakeException sslE) {
				// If output records are already queued, input is closed and the handshake error is
				// rethrown without an alert; otherwise an unexpected_message alert is sent, and
				// sendFatalAlert throws.
				if (!recordBuffer.isEmpty()) {
					shutdownInput(false);
					throw sslE;
				}
				sendFatalAlert((byte) 10, sslE); // unexpected_message

			} catch (SSLException sslE) {
				// If it's not due to not enough data then throw the exception
				// otherwise underflow will be notified.
				Throwable cause = sslE.getCause();
				// A BufferUnderflowException cause means the source holds only part of a record;
				// the positions are rewound so the next call sees the same bytes again, and
				// BUFFER_UNDERFLOW is returned with zero counts.
				if (cause != null && cause instanceof BufferUnderflowException) {
					// Have to reset the positions of the buffers so an underflow
					// will really appear empty all over again.
					for (int i = 0; i < sslSrcArray.length; i++) {
						sslSrcArray[i].position(sslSrcPosition[i]);
					}
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
				}
				sendFatalAlert((byte) 10, sslE); // unexpected_message
			} catch (EOFException eof) {
				/*
				 * Before the handshake has progressed the EOF is reported as a handshake failure,
				 * afterwards as a protocol error.
				 */
				SSLException e;
				// States start at 1, so this matches STATE_INITIAL only: an EOF before any
				// handshake progress becomes a handshake exception, and a later one becomes a
				// protocol exception.
				if (getState() <= STATE_INITIAL) {
					e = new SSLHandshakeException(decodeString(""));
				} else {
					e = new SSLProtocolException(decodeString(""));
				}
				throw e;
			}

			// Checked before decryption against the total destination space. The sources are
			// rewound and the overflow is signalled as an IOException with a
			// BufferOverflowException cause, which the engineUnwrap methods turn into
			// BUFFER_OVERFLOW.
			if (record.overflows(totalDstRemaining, readMac)) {
				// The record does not fit into the output, so return a buffer overflow.
				for (int i = 0; i < sslSrcArray.length; i++) {
					sslSrcArray[i].position(sslSrcPosition[i]);
				}
				IOException ioE = new IOException();
				ioE.initCause(new BufferOverflowException());
				throw ioE;
			} else {

				try {
					// Bad padding goes to fatalError with bad_record_mac, which always throws, so
					// no record with bad padding gets past this point.
					record.decrypt(readCipher);
				} catch (BadPaddingException bpe) {
					fatalError((byte) 20, decodeString(""), bpe); // bad_record_mac
				}

				// A failed MAC check ends the connection: handshake records draw handshake_failure
				// and all others bad_record_mac, and both calls throw.
				if (!record.consumeMac(readMac)) {
					// 22 = handshake
					if (record.getContentType() == 22) {
						sendFatalAlert((byte) 40, decodeString("")); // handshake_failure
					} else {
						sendFatalAlert((byte) 20, decodeString("")); // bad_record_mac
					}
				}
			}

			// The content-type dispatch runs under the engine monitor because it changes state,
			// handshaker and the cipher fields.
			synchronized (this) {
				switch (record.getContentType()) {
				case 22: // handshake
					// A handshake record arriving after the handshake finished starts a
					// renegotiation: the state becomes HANDSHAKING before createHandshaker, so the
					// new handshaker is marked as renegotiating.
					if ((state == STATE_APP_DATA) || (state == STATE_ESTABLISHED)) {
						state = STATE_HANDSHAKING;
						createHandshaker();
					}
					changeCipherReceived = false;

					handshaker.processInput(record);
					
					status = handshaker.getUnwrapStatus();
					// When the handshake is complete but records (such as this side's Finished)
					// are still queued, NEED_WRAP is reported and finishedPending makes a later
					// wrap call finishHandshake once the queue is empty.
					if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
						if (!recordBuffer.isEmpty()) {
							finishedPending = true;
							status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
						}
					}
					if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
						finishHandshake();
					}

					break;
				case 20: // change_cipher_spec
					// A valid change_cipher_spec arrives only during a handshake and is exactly
					// one byte of value 1; anything else is fatal, and sendFatalAlert throws
					// before updateReadState can run.
					if (((state != STATE_HANDSHAKING) && (state != STATE_INITIAL)) || (record.available() != 1) || (record.read() != 1)) {
						// illegal record
						sendFatalAlert((byte) 10, decodeString("") + state); // unexpected_message
					}
					// From here on, incoming records are decrypted and checked with the keys the
					// handshaker derived.
					updateReadState();
					changeCipherReceived = true;
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				case 21: // alert
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
					}
					status = readAlert(record);
					break;
				case 23: // application data
					// The first application data after a handshake moves ESTABLISHED to APP_DATA;
					// data is also accepted during a renegotiation and in the half-closed states,
					// but in no others.
					if (state == STATE_ESTABLISHED) {
						state = STATE_APP_DATA;
					} else if ((state != STATE_APP_DATA) && (state != STATE_HANDSHAKING) && (state != STATE_CLOSING_IN) && (state != STATE_CLOSING)) {
						throw new SSLProtocolException(decodeString("") + state);
					}

					if (changeCipherReceived) {
						throw new SSLProtocolException(decodeString(""));
					}

					record.setEnabled(true);

					// The plaintext length after decryption and MAC removal; it is checked again
					// against the destination space below.
					int byteBufToRead = record.available();
					if (appDstArray.length == 1) {
						if (appDstArray[0].remaining() < byteBufToRead) {
							// Have to return positions of byte buffers.
							sslSrcArray[0].position(sslSrcPosition[0]);
							IOException ioE = new IOException();
							ioE.initCause(new BufferOverflowException());
							throw ioE;
						}
						// Record the known good position of the byte buffer
						int appDstPosition = appDstArray[0].position();

						// Direct buffers have no backing array, so use a temp array.
						if (!appDstArray[0].isDirect()) {
							// A heap buffer receives the bytes directly in its backing array at
							// position plus arrayOffset, which leaves the buffer's position
							// unchanged; a direct buffer has no array, so a temporary array is
							// filled and put() advances the position.
							record.read(appDstArray[0].array(), appDstPosition + appDstArray[0].arrayOffset(), byteBufToRead);
						} else {
							byte[] appDelegateBuf = new byte[record.available()];
							record.read(appDelegateBuf, 0, appDelegateBuf.length);
							appDstArray[0].put(appDelegateBuf, 0, appDelegateBuf.length);
						}

						// The destination is left framing just the new data: for example, position
						// 100 and 300 bytes read give limit 400 and position 100. The caller's
						// limit is changed by this.
						appDstArray[0].limit(appDstPosition + byteBufToRead);
						appDstArray[0].position(appDstPosition);
						status = ProtoSSLEngineResult.Status.OK;
						appBytesProduced = byteBufToRead;

					} else {
						int appLen = 0;
						boolean direct = false;
						// Calculate the total length of available space
						for (int i = 0; i < appDstArray.length; i++) {
							appLen += appDstArray[i].remaining();
						}
						// Check if we can fit the data -- and if not issue a buffer over run.
						if (appLen < byteBufToRead) {
							for (int i = 0; i < sslSrcArray.length; i++) {
								sslSrcArray[i].position(sslSrcPosition[i]);
							}
							IOException ioE = new IOException();
							ioE.initCause(new BufferOverflowException());
							throw ioE;
						}

						// If any destination is direct, all destinations are filled through one
						// temporary array below.
						for (int i = 0; (i < appDstArray.length) && !direct; i++) {
							direct = appDstArray[i].isDirect();
							if (direct) {
								break;
							}
						}

						// Record the positions of the destination buffer
						int[] appDstPosition = new int[appDstArray.length];
						for (int i = 0; i < appDstArray.length; i++) {
							appDstPosition[i] = appDstArray[i].position();
						}

						int remaining = byteBufToRead;
						if (direct == false) {
							// Each destination is filled up to its remaining space in order. For
							// example, 700 bytes into two buffers with 500 bytes remaining each:
							// the first gets 500, the second gets 200, and any later buffer gets
							// limit = position, so it is empty.
							for (int i = 0; i < appDstArray.length; i++) {
								appDstPosition[i] = appDstArray[i].position();
								int empty = appDstArray[i].remaining();
								if (empty > remaining) {
									empty = remaining;
								}
								if (remaining > 0) {
									record.read(appDstArray[i].array(), appDstPosition[i] + appDstArray[i].arrayOffset(), empty);
									appDstArray[i].limit(appDstPosition[i] + empty);
									// Reset position to commence after the read.
									appDstArray[i].position(appDstPosition[i]);
									remaining -= empty;
								} else {
									appDstArray[i].limit(appDstArray[i].position());
								}
							}
						} else {
							// The temporary array holds the whole plaintext; put() advances each
							// position, the limit is set at the end of the new bytes, and the
							// position is then restored to where that buffer started.
							byte[] appDelegateBuf = new byte[record.available()];
							record.read(appDelegateBuf, 0, appDelegateBuf.length);
							// Copy the data into the destination buffers.
							int offset = 0;
							for (int i = 0; i < appDstArray.length; i++) {
								int bytesToCopy = appDstArray[i].remaining();
								appDstPosition[i] = appDstArray[i].position();
								if ((appDelegateBuf.length - offset) < bytesToCopy) {
									bytesToCopy = appDelegateBuf.length - offset;
								}
								appDstArray[i].put(appDelegateBuf, offset, bytesToCopy);
								offset += bytesToCopy;
								appDstArray[i].limit(appDstArray[i].position());
								// Reset position to commence after the read.
								appDstArray[i].position(appDstPosition[i]);
							}
						}
						status = ProtoSSLEngineResult.Status.OK;
						appBytesProduced = byteBufToRead;
					}

					break;
				default:
					break;
				}
			}
		}

		// Bytes consumed are measured by how far each source position moved, which includes the
		// record header and protection overhead.
		for (int i = 0; i < sslSrcArray.length; i++) {
			totalRead += (sslSrcArray[i].position() - sslSrcPosition[i]);
		}

		return new ProtoSSLEngineResult(status, totalRead, appBytesProduced);
	}

	/**
	 * Ends the handshake: the session it made is in use from now on.
	 */
	private void finishHandshake() {
		// The finished handshaker's session becomes current and the handshaker is dropped, so
		// getDelegatedTask then returns null and getHandshakeStatus reports NOT_HANDSHAKING.
		session = handshaker.getSession();
		sessionId = session.getSessionId();
		handshaker = null;
		state = STATE_ESTABLISHED;
	}

	public RecordInputStream getAppInputStream() {
		return reader;
	}

	/**
	 * A handshaker is marked as renegotiating exactly when the state is already HANDSHAKING;
	 * callers that renegotiate set that state before calling here.
	 */
	private void createHandshaker() {
		boolean renegotiating = false;
		if (state == STATE_HANDSHAKING) {
			renegotiating = true;
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printlnTagged(Debug.debugPropertyName, getThreadName() + decodeString(""));
			}
		}

		if (serverMode) {
			handshaker = new ServerHandshaker(this, messageContext, protocols, clientAuthMode, renegotiating);
		} else {
			handshaker = new ClientHandshaker(this, messageContext, protocols, renegotiating);
		}

		// Tasks are not run inline; they are handed out through getDelegatedTask and reported as
		// NEED_TASK.
		handshaker.deferTasks = true;
		// An initial client handshake with fallback enabled offers the list with the signalling
		// suite added; a renegotiation removes RENEGOTIATION_SCSV from the list; every other case
		// uses the enabled list as is.
		if (!serverMode && useFallbackCiphers && !renegotiating) {
			handshaker.suiteFilter = cipherSuites.withScsv();
		} else {
			if (renegotiating && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
				handshaker.suiteFilter = cipherSuites.withoutScsv();
			} else {
				handshaker.suiteFilter = cipherSuites;
			}
		}
		handshaker.setSessionCreationEnabled(sessionCreationEnabled);

		// During renegotiation the version agreed earlier is set on the handshaker's output record
		// before it writes anything.
		if (state == STATE_HANDSHAKING) {
			// We need to set the version on the output before we use it
			handshaker.outputChannel.record.setNegotiatedVersion(protocolVersion);
		}
		// Cleared so that a Finished from the previous handshake cannot complete the new one.
		finishedPending = false;
	}

	/**
	 * Ensures that the handshake has been started.
	 */
	private synchronized void ensureHandshake() throws IOException {
		// check the state
		switch (state) {

		// In STATE_INITIAL the existing handshaker is kept; in STATE_APP_DATA a new one is built;
		// STATE_HANDSHAKING returns at once; any other state throws SocketException.
		case STATE_INITIAL:
			break;

		// Handshake is already in progress.
		case STATE_HANDSHAKING:
			return;

		case STATE_APP_DATA:
			createHandshaker();
			break;
		default:
			throw new SocketException(decodeString(""));
		}

		if (!handshaker.isHandshakeSent()) {
			// A client starts with its hello. A server sends a HelloRequest only outside
			// STATE_INITIAL, and resets the handshake hash afterwards because a HelloRequest is
			// not part of the TLS handshake hash.
			if (handshaker instanceof ClientHandshaker) {
				handshaker.sendHandshake();
			} else if (state != STATE_INITIAL) // am I in a state where I can send a hello request.
			{
				handshaker.sendHandshake();
				handshaker.handshakeHash.reset();
			}
		}
	}

	/**
	 * Sends a warning alert.
	 */
	public void sendWarning(byte description) throws IOException {
		// Level 1 is warning; the alert is protected with the current write state and queued in
		// recordBuffer.
		sendAlertRecord((byte) 1, description);
	}

	/**
	 * <p>
	 * Initiates a fatal error.
	 * </p>
	 * 
	 * <p>
	 * A fatal alert is sent if none has been sent yet. Future reads and writes will throw an
	 * SSLException.
	 * </p>
	 * 
	 * @param description
	 *            alert description.
	 * @param diagnostic
	 *            diagnostic.
	 * 
	 * @throws javax.net.ssl.SSLException
	 *             thrown when a fatal alert has been sent.
	 */
	public synchronized void sendFatalAlert(byte description, String diagnostic) throws SSLException {
		fatalError(description, diagnostic, null);
	}

	public synchronized void sendFatalAlert(byte description, Throwable t) throws SSLException {
		fatalError(description, null, t);
	}

	/**
	 * Always ends by throwing fatalException. The session is invalidated first so it cannot be
	 * resumed. On the first fatal error, input is closed, a level-2 alert is queued and the
	 * exception is stored. If sending that alert fails while nothing is queued, the engine shuts
	 * down completely. On later calls, only shutdown() runs and the stored exception is thrown
	 * again, even if the new description differs.
	 */
	public synchronized void fatalError(byte description, String diagnostic, Throwable t) throws SSLException {
		session.invalidate();

		/*
		 * Send an alert so long as it's at least the first one.
		 */
		if (fatalException == null) {
			shutdownInput(false);

			try {
				sendAlertRecord((byte) 2, description);
			} catch (IOException e) {
				if (recordBuffer.isEmpty()) {
					shutdown();
				}
			}
			/*
			 * Keep the exception to report it on later calls.
			 */
			if (t instanceof SSLException) {
				// An SSLException is kept as is; anything else, including a null t, is turned by
				// AlertUtil into an exception matching the alert description.
				fatalException = (SSLException) t;

			} else {

				fatalException = AlertUtil.toException(description, t, diagnostic);

			}
		} else {
			shutdown();
		}
		throw fatalException;
	}

	/**
	 * Shuts down both directions and marks the engine closed.
	 */
	void shutdown() {
		// Both directions are closed without close_notify; the final CLOSED assignment overrides
		// the CLOSING or CLOSING_IN state that shutdownInput and shutdownOutput set.
		if (Debug.isEnabled(decodeString(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
		}
		shutdownInput(false);
		shutdownOutput(false);
		state = STATE_CLOSED;
	}

	/**
	 * Queues a two-byte alert, level then description, through writeRecord, so it is protected
	 * with the current write keys; nothing is sent once the engine is CLOSED, and alertSent is set
	 * only when the write succeeded.
	 */
	private void sendAlertRecord(byte level, byte alertDescription) throws IOException {
		boolean debugMessages = false;

		if (state >= STATE_CLOSED) {
			return;
		}
		OutputRecord record = new OutputRecord((byte) 21); // alert content type

		record.setVersion(protocolVersion);

		debugMessages = Debug.isEnabled(decodeString(""));
		if (debugMessages) {
			Debug.printlnTagged(Debug.debugPropertyName, getThreadName() + decodeString("") + protocolVersion + decodeString(""));
			if (level == 2) {
				Debug.printTagged(Debug.debugPropertyName, decodeString(""));
			} else if (level == 1) {
				Debug.printTagged(Debug.debugPropertyName, decodeString(""));
			} else {
				Debug.printTagged(Debug.debugPropertyName, decodeString("") + (0xff & level) + decodeString(""));
			}
			Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + AlertUtil.alertName(alertDescription));
		}

		record.write(level);
		record.write(alertDescription);
		try {
			writeRecord(record);
		} catch (IOException e) {
			if (debugMessages) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + e);
			}
			throw e;
		}

		alertSent = true;
	}

	/**
	 * Allowed only while a handshake runs; a missing algorithm becomes an SSLException whose cause
	 * is the NoSuchAlgorithmException.
	 */
	private void updateReadState() throws SSLException {
		if (state != STATE_INITIAL && state != STATE_HANDSHAKING) {
			throw new SSLProtocolException(decodeString(""));
		}

		try {
			readCipher = handshaker.createReadCipher();
			readMac = handshaker.createReadMac();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException) new SSLException(decodeString("")).initCause(e);
		}
	}

	/**
	 * Updates the outgoing channel with the state just negotiated by the handshaker.
	 */
	public void updateWriteState() throws SSLException {
		// Called by the handshaker; outside a handshake it throws SSLProtocolException and the
		// write keys stay unchanged.
		if (state != STATE_INITIAL && state != STATE_HANDSHAKING) {
			throw new SSLProtocolException(decodeString(""));
		}

		try {
			writeCipher = handshaker.createWriteCipher();
			writeMac = handshaker.createWriteMac();
		} catch (NoSuchAlgorithmException e) {
			throw (SSLException) new SSLException(decodeString("")).initCause(e);
		}

		// Await application data now a change state message has been sent.
		awaitingAppData = true;
	}

	/**
	 * Sets the version of the protocol being used by this engine to that negotiated by the
	 * handshaker.
	 */
	public synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
		// The writer's record is updated as well, so later application data records carry the new
		// version; alert records read protocolVersion when they are built.
		this.protocolVersion = protocolVersion;
		writer.record.setVersion(protocolVersion);
	}

	/**
	 * Returns the current session.
	 */
	public SSLSession getSession() {
		// Returns NULL_SESSION until a handshake has finished.
		SessionImpl session;

		synchronized (this) {
			session = this.session;
		}
		return session;
	}

	public synchronized void setNeedClientAuth(boolean flag) {
		// Wanting and needing client auth exclude each other: setting one replaces the other, and
		// false clears both. A running server handshaker takes the change only before its hello is
		// sent; otherwise it applies from the next createHandshaker.
		clientAuthMode = flag ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;

		if ((handshaker != null) && (handshaker instanceof ServerHandshaker) && (!handshaker.isHandshakeSent())) {
			((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
		}
	}

	public synchronized boolean getNeedClientAuth() {
		return (clientAuthMode == CLIENT_AUTH_NEED);
	}

	public synchronized void setWantClientAuth(boolean flag) {
		clientAuthMode = flag ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;

		if ((handshaker != null) && (handshaker instanceof ServerHandshaker) && (!handshaker.isHandshakeSent())) {
			((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
		}
	}

	public synchronized boolean getWantClientAuth() {
		return (clientAuthMode == CLIENT_AUTH_WANT);
	}

	public synchronized boolean getUseClientMode() {
		return !serverMode;
	}

	/**
	 * Initializes the suite tables before returning the default list's names.
	 */
	public String[] getSupportedCipherSuites() {
		CipherSuiteList.initialize();
		return CipherSuiteList.getDefault().getNames();
	}

	public synchronized void setEnabledCipherSuites(String[] suites) {
		// The same filter rule as createHandshaker, except that during a renegotiation the new
		// list is used unchanged; a handshaker that has already sent its hello keeps its old
		// filter.
		cipherSuites = new CipherSuiteList(suites);

		if (handshaker != null && !handshaker.isHandshakeSent()) {
			if (!serverMode && useFallbackCiphers && state != STATE_HANDSHAKING) {
				handshaker.suiteFilter = cipherSuites.withScsv();
			} else {
				handshaker.suiteFilter = cipherSuites;
			}
		}
	}

	public synchronized String[] getEnabledCipherSuites() {
		// The signalling suite added for fallback is hidden from callers.
		return cipherSuites.withoutScsv().getNames();
	}

	public String[] getSupportedProtocols() {
		return ProtocolList.getSupported().getNames();
	}

	public synchronized void setEnabledProtocols(String[] protocols) {
		// A handshaker that has not yet sent anything is reconfigured at once; otherwise the list
		// applies from the next handshake.
		this.protocols = new ProtocolList(protocols);
		if (handshaker != null && !handshaker.isHandshakeSent()) {
			handshaker.setSecurityParams(this.protocols);
		}
	}

	public synchronized String[] getEnabledProtocols() {
		return protocols.getNames();
	}

	/*
	 * Utility functions
	 */

	/**
	 * Returns name of current thread. Used to print handshake debug messages.
	 */
	private static String getThreadName() {
		return Thread.currentThread().getName();
	}
	
	/**
	 * From ESTABLISHED or APP_DATA this starts a renegotiation with a new handshaker. In INITIAL
	 * and HANDSHAKING it does nothing: the next wrap starts or continues the handshake. The
	 * closing states throw IllegalStateException.
	 */
	public void beginHandshake() {
		switch (state) {
		case STATE_ESTABLISHED:
		case STATE_APP_DATA:
			state = STATE_HANDSHAKING;
			createHandshaker();
			break;
		case STATE_CLOSING_IN:
		case STATE_CLOSING:
		case STATE_CLOSED:
			throw new IllegalStateException(decodeString(""));
		default:
			break;
		}
	}

	public ProtoSSLEngineResult wrap(ByteBuffer appByteBuffer, ByteBuffer sslByteBuffer) throws SSLException, ReadOnlyBufferException {
		// The inner result is wrapped together with this engine, which lets the outer result
		// report the engine's handshake status.
		return new ProtoSSLEngineResult(engineWrap(appByteBuffer, sslByteBuffer), this);
	}

	private ProtoSSLEngineResult engineWrap(ByteBuffer appByteBuffer, ByteBuffer sslByteBuffer) throws SSLException, ReadOnlyBufferException {

		// Application data given in STATE_INITIAL is refused because no keys exist yet; in
		// ESTABLISHED it moves the state to APP_DATA before the switch below.
		if ((appByteBuffer != null) && appByteBuffer.hasRemaining()) {
			// Receiving application data is simply not permitted in some states
			if (state == STATE_ESTABLISHED) {
				state = STATE_APP_DATA;
			} else if (state == STATE_INITIAL) {
				// You have to start the Handshake to write data
				throw new SSLProtocolException(decodeString(""));
			}
		}

		if (sslByteBuffer == null) {
			throw new NullPointerException();
		}

		if (sslByteBuffer.isReadOnly()) {
			throw new ReadOnlyBufferException();
		}

		ProtoSSLEngineResult result = null;
		int bytesDrained = 0;
		ProtoSSLEngineResult.Status status = null;

		switch (state) {

		case STATE_INITIAL:
		case STATE_HANDSHAKING:
			// Application data offered during a renegotiation is still wrapped with the current
			// write keys.
			if ((appByteBuffer != null) && appByteBuffer.hasRemaining()) {
				try {
					result = wrapRecords(new ByteBuffer[] { appByteBuffer }, new ByteBuffer[] { sslByteBuffer });
				} catch (BufferOverflowException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
			} else if ((handshaker != null) && handshaker.isHandshakeSent()) {
				if (!recordBuffer.isEmpty()) {
					try {
						bytesDrained = recordBuffer.drain(sslByteBuffer);
					} catch (IOException e) {
						if (Debug.isEnabled(decodeString(""))) {
							Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException) {
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}

					// Still-queued bytes need another wrap. With finishedPending set and the queue
					// empty, the handshake is finished here. Otherwise a handshaker status of
					// FINISHED is turned into NEED_UNWRAP with finishedPending set, so a later
					// wrap completes it.
					if (!recordBuffer.isEmpty()) {
						status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					} else if (finishedPending) {
						// All pending records have been sent, so the handshake can be finished.
						status = ProtoSSLEngineResult.Status.HS_FINISHED;
						finishHandshake();
					} else {
						try {
							status = handshaker.getUnwrapStatus();
							if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
								finishedPending = true;
								status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							}
						} catch (IOException e) {
							if (Debug.isEnabled(decodeString(""))) {
								Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
								e.printStackTrace();
							}
							handleException(e);
						}
					}
				} else {
					try {
						// getWrapStatus may produce more handshake records; they are queued in
						// recordBuffer and drained straight into the caller's buffer.
						status = handshaker.getWrapStatus();
						bytesDrained = recordBuffer.drain(sslByteBuffer);
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
							if (!recordBuffer.isEmpty()) {
								status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
								finishedPending = true;
							} else {
								finishHandshake();
							}
						}
					} catch (IOException e) {
						if (Debug.isEnabled(decodeString(""))) {
							Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException) {
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}
				}
				result = new ProtoSSLEngineResult(status, 0, bytesDrained);
			} else
			{
				// The handshake has not been started yet, so start it.
				try {
					// resetHandshaker builds a fresh handshaker: a client queues its hello, which
					// is drained here, while a server in STATE_INITIAL queues nothing and returns
					// NEED_UNWRAP with 0 bytes produced.
					resetHandshaker();
					bytesDrained = recordBuffer.drain(sslByteBuffer);
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
				} catch (IOException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					if (e.getCause() instanceof BufferOverflowException) {
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						handleException(e);
					}
				}

			}
			break;

		case STATE_APP_DATA:
			try {
				result = wrapRecords(new ByteBuffer[] { appByteBuffer }, new ByteBuffer[] { sslByteBuffer });
			} catch (BufferOverflowException e) {
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			break;

		// Reached only without application data, because data would already have moved the state
		// to APP_DATA above.
		case STATE_ESTABLISHED:
			result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
			break;

		case STATE_CLOSING_IN:
			// With only the inbound side closed, application data may still be wrapped; otherwise
			// control falls through to drain the queued records.
			if (!outboundDone && (appByteBuffer != null) && (appByteBuffer.remaining() != 0)) {
				try {
					result = wrapRecords(new ByteBuffer[] { appByteBuffer }, new ByteBuffer[] { sslByteBuffer });
				} catch (BufferOverflowException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// Otherwise send the pending records.
		case STATE_CLOSING:
			// Queued records, typically close_notify, are drained first. When the queue is empty
			// the engine shuts down and reports CLOSED; a failed drain also shuts down and throws.
			if (!recordBuffer.isEmpty()) {
				int bytesProduced;
				try {
					bytesProduced = recordBuffer.drain(sslByteBuffer);
				} catch (IOException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					shutdown();
					throw (SSLException) new SSLException(e.toString()).initCause(e);
				}
				ProtoSSLEngineResult.Status closeStatus;
				if (!recordBuffer.isEmpty()) {
					closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				} else {
					shutdown();
					closeStatus = ProtoSSLEngineResult.Status.CLOSED;
				}
				result = new ProtoSSLEngineResult(closeStatus, 0, bytesProduced);
			} else {
				shutdown();
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			}
			break;

		case STATE_CLOSED:
			result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			break;

		default:
			break;
		}
		if (Debug.isEnabled(decodeString(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + result.bytesConsumed() + decodeString("") + result.bytesProduced() + decodeString("") + result.getStatus());
		}

		return result;
	}

	public ProtoSSLEngineResult wrap(ByteBuffer[] appByteBuffers, ByteBuffer[] sslByteBuffer) throws SSLException, ReadOnlyBufferException {
		return new ProtoSSLEngineResult(engineWrap(appByteBuffers, sslByteBuffer), this);
	}

	private ProtoSSLEngineResult engineWrap(ByteBuffer[] appByteBuffers, ByteBuffer[] sslByteBuffer) throws SSLException, ReadOnlyBufferException {

		int bytesDrained = 0;
		boolean appDataReceived = false;

		// The caller's array is used unless null entries have to be removed.
		ByteBuffer appByteBuffer[] = appByteBuffers;
		if ((appByteBuffers != null) && (appByteBuffers.length > 0)) {
			for (int i = 0; i < appByteBuffers.length; i++) {
				if ((appByteBuffers[i] != null) && appByteBuffers[i].hasRemaining()) {
					appDataReceived = true;
					break;
				}
			}

			// If application data has appeared
			if (appDataReceived) {
				// Remove null input buffers.
				int nonNullCount = 0;
				for (int i = 0; i < appByteBuffers.length; i++) {
					if (appByteBuffers[i] != null) {
						nonNullCount++;
					}
				}
				// The compaction keeps order: j is stepped back on each null, so [a, null, b]
				// becomes [a, b]. It runs only when some buffer holds data.
				if (nonNullCount < appByteBuffers.length) {
					appByteBuffer = new ByteBuffer[nonNullCount];
					for (int i = 0, j = 0; i < appByteBuffers.length; i++, j++) {
						if (appByteBuffers[i] != null) {
							appByteBuffer[j] = appByteBuffers[i];
						} else {
							j--;
						}
					}
				}
				// Receiving application data is simply not permitted in some states
				if (state == STATE_ESTABLISHED) {
					state = STATE_APP_DATA;
				} else if (state == STATE_INITIAL) {
					// You have to start the Handshake to write data
					throw new SSLProtocolException(decodeString(""));
				}
			}
		}

		// A null or empty destination array, or any null entry in it, throws NullPointerException;
		// any read-only entry throws ReadOnlyBufferException.
		if ((sslByteBuffer == null) || (sslByteBuffer.length == 0)) {
			throw new NullPointerException();
		}

		for (int i = 0; i < sslByteBuffer.length; i++) {
			if (sslByteBuffer[i] == null) {
				throw new NullPointerException();
			}

			if (sslByteBuffer[i].isReadOnly()) {
				throw new ReadOnlyBufferException();
			}
		}

		ProtoSSLEngineResult result = null;
		ProtoSSLEngineResult.Status status = null;

		switch (state) {

		case STATE_INITIAL:
		case STATE_HANDSHAKING:
			if (appDataReceived) {
				try {
					result = wrapRecords(appByteBuffer, sslByteBuffer);
				} catch (BufferOverflowException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			} else if ((handshaker != null) && handshaker.isHandshakeSent()) {
				if (!recordBuffer.isEmpty()) {
					try {
						bytesDrained = recordBuffer.drain(sslByteBuffer);
					} catch (IOException e) {
						if (Debug.isEnabled(decodeString(""))) {
							Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException) {
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}

					if (!recordBuffer.isEmpty()) {
						status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					} else if (finishedPending) {
						// All pending records have been sent, so the handshake can be finished.
						status = ProtoSSLEngineResult.Status.HS_FINISHED;
						finishHandshake();
					} else {
						try {
							status = handshaker.getUnwrapStatus();
							if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
								finishedPending = true;
								status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
							}
						} catch (IOException e) {
							if (Debug.isEnabled(decodeString(""))) {
								Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
								e.printStackTrace();
							}
							handleException(e);
						}
					}
				} else {
					try {
						status = handshaker.getWrapStatus();
						bytesDrained = recordBuffer.drain(sslByteBuffer);
						if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
							if (!recordBuffer.isEmpty()) {
								status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
								finishedPending = true;
							} else {
								finishHandshake();
							}
						}
					} catch (IOException e) {
						if (Debug.isEnabled(decodeString(""))) {
							Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
							e.printStackTrace();
						}
						if (e.getCause() instanceof BufferOverflowException) {
							return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
						}
						handleException(e);
					}
				}
				result = new ProtoSSLEngineResult(status, 0, bytesDrained);
			} else
			{
				// The handshake has not been started yet, so start it.
				try {
					resetHandshaker();
					bytesDrained = recordBuffer.drain(sslByteBuffer);
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
				} catch (IOException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					if (e.getCause() instanceof BufferOverflowException) {
						result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					} else {
						handleException(e);
					}
				}

			}
			break;

		// ESTABLISHED arrives here only without data; with nothing to wrap the result is OK with
		// zero counts.
		case STATE_ESTABLISHED: // no application data, or the state would be STATE_APP_DATA
		case STATE_APP_DATA:
			if (appDataReceived) {
				try {
					result = wrapRecords(appByteBuffer, sslByteBuffer);
				} catch (BufferOverflowException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
			break;

		case STATE_CLOSING_IN:
			if (!outboundDone && appDataReceived) {
				try {
					result = wrapRecords(appByteBuffer, sslByteBuffer);
				} catch (BufferOverflowException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				break;
			}
			// Otherwise send the pending records.
		case STATE_CLOSING:
			if (!recordBuffer.isEmpty()) {
				int bytesProduced;
				try {
					bytesProduced = recordBuffer.drain(sslByteBuffer);
				} catch (IOException e) {
					if (Debug.isEnabled(decodeString(""))) {
						Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
						e.printStackTrace();
					}
					if (e.getCause() instanceof BufferOverflowException) {
						return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
					}
					shutdown();
					throw (SSLException) new SSLException(e.toString()).initCause(e);
				}
				ProtoSSLEngineResult.Status closeStatus;
				if (!recordBuffer.isEmpty()) {
					closeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				} else {
					shutdown();
					closeStatus = ProtoSSLEngineResult.Status.CLOSED;
				}
				result = new ProtoSSLEngineResult(closeStatus, 0, bytesProduced);
			} else {
				shutdown();
				result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			}
			break;

		case STATE_CLOSED:
			result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
			break;

		default:
			break;
		}
		if (Debug.isEnabled(decodeString(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + result.bytesConsumed() + decodeString("") + result.bytesProduced() + decodeString("") + result.getStatus());
		}

		return result;
	}

	public ProtoSSLEngineResult unwrap(ByteBuffer sslByteBuffer, ByteBuffer appBuffer) throws SSLException, ReadOnlyBufferException {
		return new ProtoSSLEngineResult(engineUnwrap(sslByteBuffer, appBuffer), this);
	}

	private ProtoSSLEngineResult engineUnwrap(ByteBuffer sslByteBuffer, ByteBuffer appBuffer) throws SSLException, ReadOnlyBufferException {

		ProtoSSLEngineResult result = null;

		switch (state) {

		case STATE_CLOSING_IN:
		case STATE_CLOSING:
			// While input is still open and bytes are offered, they are unwrapped normally, so the
			// peer's close_notify can still be read; otherwise queued records must be wrapped
			// first, and the engine then closes.
			if (!inboundDone && (sslByteBuffer != null) && (sslByteBuffer.remaining() != 0)) {
				break;
			}
			if (!recordBuffer.isEmpty()) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			shutdown();
			return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

		case STATE_CLOSED:
			return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

		default:
			break;
		}

		if ((sslByteBuffer == null) || (sslByteBuffer.remaining() == 0)) {
			// With no input, states other than INITIAL report underflow. In INITIAL, queued
			// records (the client hello) come first, then the handshaker's own status.
			if (state != STATE_INITIAL) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
			}
			if (!recordBuffer.isEmpty()) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			try {
				return new ProtoSSLEngineResult(handshaker.getUnwrapStatus(), 0, 0);
			} catch (IOException e) {
				if (Debug.isEnabled(decodeString(""))) {
					Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
					e.printStackTrace();
				}
				handleException(e);
			}
		}

		if ((appBuffer != null) && appBuffer.isReadOnly()) {
			throw new ReadOnlyBufferException();
		}
		try {
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			}

			// reader.buffer is the one InputRecord reused for every record read by this engine.
			result = unwrapRecord(reader.buffer, new ByteBuffer[] { sslByteBuffer }, new ByteBuffer[] { appBuffer });

		} catch (IOException e) {
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
				e.printStackTrace();
			}
			Throwable t = e.getCause();
			if (t != null) {
				// Overflow returns BUFFER_OVERFLOW with zero counts; every other error goes to
				// handleException, which always throws, so result is not used on that path.
				if (t instanceof BufferOverflowException) {
					return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
				}
				handleException(e);
			} else {
				handleException(e);
			}
		}
		if (Debug.isEnabled(decodeString(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + result.bytesConsumed() + decodeString("") + result.bytesProduced() + decodeString("") + result.getStatus());
		}

		return result;
	}

	public ProtoSSLEngineResult unwrap(ByteBuffer[] sslByteBuffers, ByteBuffer[] appBuffers) throws SSLException, ReadOnlyBufferException {
		return new ProtoSSLEngineResult(engineUnwrap(sslByteBuffers, appBuffers), this);
	}

	/**
	 * Underflow is assumed when the array is null or empty or every buffer is null or empty; null
	 * entries are removed only when some buffer holds data.
	 */
	private ProtoSSLEngineResult engineUnwrap(ByteBuffer[] sslByteBuffers, ByteBuffer[] appBuffers) throws SSLException, ReadOnlyBufferException {

		ProtoSSLEngineResult result = null;
		boolean unwrapInputUnderflow = false;

		ByteBuffer sslByteBuffer[] = sslByteBuffers;
		if ((sslByteBuffers == null) || (sslByteBuffers.length == 0)) {
			unwrapInputUnderflow = true;
		} else {

			// Must work out if everything is indeed underflowed
			boolean someData = false;
			for (int i = 0; i < sslByteBuffers.length; i++) {
				if ((sslByteBuffers[i] != null) && (sslByteBuffers[i].remaining() != 0)) {
					someData = true;
					break;
				}
			}

			if (someData) {
				// Remove null input buffers.
				int nonNullCount = 0;
				for (int i = 0; i < sslByteBuffers.length; i++) {
					if (sslByteBuffers[i] != null) {
						nonNullCount++;
					}
				}
				if (nonNullCount < sslByteBuffers.length) {
					sslByteBuffer = new ByteBuffer[nonNullCount];
					for (int i = 0, j = 0; i < sslByteBuffers.length; i++, j++) {
						if (sslByteBuffers[i] != null) {
							sslByteBuffer[j] = sslByteBuffers[i];
						} else {
							j--;
						}
					}
				}
			} else {
				// Everything is underflowed if you reach this point.
				unwrapInputUnderflow = true;
			}
		}

		switch (state) {

		case STATE_CLOSING_IN:
		case STATE_CLOSING:
			if (!inboundDone && !unwrapInputUnderflow) {
				break;
			}
			if (!recordBuffer.isEmpty()) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			shutdown();
			return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

		case STATE_CLOSED:
			return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);

		default:
			break;
		}

		if (unwrapInputUnderflow) {
			if (state != STATE_INITIAL) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
			}
			if (!recordBuffer.isEmpty()) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
			}
			try {
				return new ProtoSSLEngineResult(handshaker.getUnwrapStatus(), 0, 0);
			} catch (IOException e) {
				if (Debug.isEnabled(decodeString(""))) {
					Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
					e.printStackTrace();
				}
				handleException(e);
			}
		}

		if (appBuffers != null) {
			for (int i = 0; i < appBuffers.length; i++) {
				// Each destination must be writable; a read-only one throws before any input is
				// consumed.
				if (appBuffers[i].isReadOnly()) {
					throw new ReadOnlyBufferException();
				}
			}
		}

		try {
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printlnTagged(Debug.debugPropertyName, decodeString(""));
			}
			result = unwrapRecord(reader.buffer, sslByteBuffer, appBuffers);

		} catch (IOException e) {
			if (Debug.isEnabled(decodeString(""))) {
				Debug.printTagged(Debug.debugPropertyName, decodeString("") + e.toString());
				e.printStackTrace();
			}
			if (e.getCause() instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			}
			handleException(e);
		}

		if (Debug.isEnabled(decodeString(""))) {
			Debug.printlnTagged(Debug.debugPropertyName, decodeString("") + result.bytesConsumed() + decodeString("") + result.bytesProduced() + decodeString("") + result.getStatus());
		}

		return result;
	}

	public Runnable getDelegatedTask() {
		// Returns null once the handshake has finished, because finishHandshake drops the
		// handshaker.
		if (handshaker != null) {
			return handshaker.nextPendingTask();
		} else {
			return null;
		}
	}

	/**
	 * Always discards the current handshaker. A client then queues its hello; a server queues a
	 * HelloRequest only outside STATE_INITIAL and resets the handshake hash, as in
	 * ensureHandshake.
	 */
	private void resetHandshaker() throws IOException {
		createHandshaker();

		if (handshaker instanceof ClientHandshaker) {
			handshaker.sendHandshake();
		} else if (state != STATE_INITIAL) // am I in a state where I can send a hello request.
		{
			handshaker.sendHandshake();
			handshaker.handshakeHash.reset();
		}
	}

	public String getPeerHost() {
		return peerHost;
	}

	public int getPeerPort() {
		return peerPort;
	}

	/**
	 * Set by shutdownInput, so it turns true as soon as closeInbound, a fatal error or shutdown
	 * runs.
	 */
	public boolean isInboundDone() {
		return inboundDone;
	}

	public boolean isOutboundDone() {
		// Reports true only once the state is CLOSED, that is after the queued close_notify has
		// been drained, even though shutdownOutput set outboundDone earlier; a CLOSED state also
		// sets the flag here.
		if (state == STATE_CLOSED) {
			outboundDone = true;
			return true;
		}
		return false;
	}

	public void closeOutbound() {
		// Queues a close_notify unless an alert has already gone out; wrap must then be called to
		// drain it.
		shutdownOutput(true);
	}

	/**
	 * Runs once: the state becomes CLOSING from INITIAL and CLOSING_IN from any other state, and
	 * the renegotiation data is cleared. A failure to queue the close_notify is ignored, so
	 * closing always completes.
	 */
	private void shutdownOutput(boolean sendCloseNotify) {

		if (!outboundDone) {
			if (state == STATE_INITIAL) {
				state = STATE_CLOSING;
			} else {
				state = STATE_CLOSING_IN;
			}
			sessionId = null;
			secureRenegotiation = false;
			clientVerifyData = null;
			serverVerifyData = null;
			peerCertificateHash = null;
			outboundDone = true;
			// Send a close_notify warning unless an alert has already been sent.
			if (sendCloseNotify & !alertSent) {
				try {
					sendAlertRecord((byte) 1, (byte) 0);
				} catch (IOException e) {
				}
			}
		}
	}

	public void closeInbound() {
		// Also queues a close_notify, unlike the internal shutdownInput(false) calls from error
		// paths.
		shutdownInput(true);
	}

	/**
	 * Mirrors shutdownOutput for the inbound side, including the same state choice and the
	 * clearing of renegotiation data.
	 */
	private void shutdownInput(boolean sendCloseNotify) {

		if (!inboundDone) {
			if (state == STATE_INITIAL) {
				state = STATE_CLOSING;
			} else {
				state = STATE_CLOSING_IN;
			}
			sessionId = null;
			secureRenegotiation = false;
			clientVerifyData = null;
			serverVerifyData = null;
			peerCertificateHash = null;
			inboundDone = true;
			// Send a close_notify warning unless an alert has already been sent.
			if (sendCloseNotify & !alertSent) {
				try {
					sendAlertRecord((byte) 1, (byte) 0);
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized void setEnableSessionCreation(boolean flag) {
		sessionCreationEnabled = flag;

		// A handshaker that has already sent its hello keeps its old setting; the flag applies
		// from the next handshaker.
		if ((handshaker != null) && (!handshaker.isHandshakeSent())) {
			handshaker.setSessionCreationEnabled(sessionCreationEnabled);
		}
	}

	public synchronized boolean getEnableSessionCreation() {
		return sessionCreationEnabled;
	}

	public int getPacketBufferSize() {
		return PACKET_BUFFER_SIZE;
	}

	public int getApplicationBufferSize() {
		return APP_BUFFER_SIZE;
	}

	private ProtoSSLEngineResult.Status readAlert(InputRecord record) throws IOException {
		ProtoSSLEngineResult.Status status = null;
		// An alert record holds two bytes: level then description.
		byte level = (byte) record.read();
		byte description = (byte) record.read();

		// A description of -1 (byte 0xff, or a read past the end of the record) draws
		// illegal_parameter, and sendFatalAlert throws.
		if (description == -1) {
			sendFatalAlert((byte) 47, decodeString("")); // illegal_parameter
		}

		if (Debug.isEnabled(decodeString(""))) {
			Debug.printTagged(Debug.debugPropertyName, getThreadName());
			Debug.printTagged(Debug.debugPropertyName, decodeString("") + protocolVersion + decodeString(""));
			if (level == 2) {
				Debug.printTagged(Debug.debugPropertyName, decodeString(""));
			} else if (level == 1) {
				Debug.printTagged(Debug.debugPropertyName, decodeString(""));
			} else {
				Debug.printTagged(Debug.debugPropertyName, decodeString("") + (0xff & level) + decodeString(""));
			}

			Debug.printlnTagged(Debug.debugPropertyName, AlertUtil.alertName(description));
		}

		if (level == 1) { // warning
			if (description == 0) { // close_notify
				// A close_notify before any handshake progress is treated as unexpected; later it
				// closes the engine cleanly and unwrap reports CLOSED.
				if (state == STATE_INITIAL) {
					sendFatalAlert((byte) 10, decodeString("")); // unexpected_message
				} else {
					// Close cleanly.
					shutdown();
					status = ProtoSSLEngineResult.Status.CLOSED;
				}
			} else {
				/*
				 * Not a close_notify warning: let the handshaker handle it.
				 */
				if (handshaker != null) {
					// Warnings other than close_notify go to the handshaker if one exists;
					// unwrapping then continues.
					handshaker.handleRecordError(description);
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
		} else { // error that's fatal
			String diagnostic = decodeString("") + AlertUtil.alertName(description);
			// The peer's alert is stored first, so the sendFatalAlert below finds fatalException
			// set: it sends no alert of its own, shuts down, and throws the exception built from
			// the peer's alert.
			if (fatalException == null) {
				fatalException = AlertUtil.toException(description, diagnostic);
			}
			sendFatalAlert((byte) 10, diagnostic); // unexpected_message
		}
		return status;
	}

	/*
	 * Does nothing for the engine.
	 */
	public void flushPending(boolean endOfRecord) throws IOException {
	}

	public String getHostName() {
		return getPeerHost();
	}

	public int getPort() {
		return getPeerPort();
	}

	public int getLocalPort() {
		// The engine has no socket of its own, so there is no local port to report.
		return -1;
	}

	/**
	 * To disconnect this underlying connection.
	 */
	public void close() {
		// Closes both directions at once without sending close_notify.
		shutdown();
	}

	/**
	 * Returns the resolved IP address of the peer, as a string, or null if the address could not be
	 * resolved.
	 */
	public String getPeerAddress() {
		try {
			// This performs a name lookup; a null peer host resolves to the loopback address,
			// following InetAddress.getByName.
			return InetAddress.getByName(getHostName()).getHostAddress();
		} catch (UnknownHostException e) {
		}
		return null;
	}

	/**
	 * Always throws. In the active states, a non-SSL IOException first draws unexpected_message;
	 * because sendFatalAlert throws an SSLException, which is an IOException, the catch turns it
	 * into a new SSLException with e's text. Otherwise SSLExceptions send alert 10 and other
	 * exceptions internal_error. In the closing and CLOSED states no alert is sent and e is only
	 * wrapped.
	 */
	public void handleException(Exception e) throws SSLException {
		if ((state != STATE_CLOSING_IN) && (state != STATE_CLOSING) && (state != STATE_CLOSED)) {
			boolean isSslException = e instanceof SSLException;
			if (!isSslException && (e instanceof IOException)) {
				try {
					sendFatalAlert((byte) 10, e); // unexpected_message
				} catch (IOException x) {
					SSLException sslE = new SSLException(e.toString());
					sslE.initCause(x);
					throw sslE;
				}
			}
			// 10 = unexpected_message, 80 = internal_error
			sendFatalAlert(isSslException ? (byte) 10 : (byte) 80, e);
		} else {
			SSLException sslE = new SSLException(e.toString());
			sslE.initCause(e);
			throw sslE;
		}
	}

	/**
	 * Wraps application data from the source buffers into records in the destination buffers.
	 * 
	 * @param srcBuffers
	 *            the application data.
	 * @param dstBuffers
	 *            the buffers receiving the records.
	 * @return the result with the number of bytes consumed and produced.
	 */

	private ProtoSSLEngineResult wrapRecords(ByteBuffer[] srcBuffers, ByteBuffer[] dstBuffers) throws SSLException {
		int appBytesConsumed = 0;
		int appBytesProduced = 0;
		int[] srcPosition = null;

		// Record the source buffer positions.
		srcPosition = new int[srcBuffers.length];
		for (int i = 0; i < srcBuffers.length; i++) {
			srcPosition[i] = srcBuffers[i].position();
		}
		// Generate the destination buffer space remaining
		int totalSpaceRemaining = 0;
		for (int i = 0; i < dstBuffers.length; i++) {
			totalSpaceRemaining += dstBuffers[i].remaining();
			// fillBuffers(dsts, true) resets to this mark
			dstBuffers[i].mark();
		}

		try {
			synchronized (lock) {
				// The split mode writes the first byte in a record of its own and the rest in a
				// second record, so both records must fit in the destinations together.
				if (shouldSplitAppData()) {
					// Generate the length of the next stuff
					int nextAvailableLen = 0;
					for (int i = 0; i < srcBuffers.length; i++) {
						nextAvailableLen += srcBuffers[i].remaining();
						if (nextAvailableLen > APP_BUFFER_SIZE) {
							nextAvailableLen = APP_BUFFER_SIZE;
							break;
						}
					}

					// Split off the first byte into its own record when more than one byte is
					// available.
					if (nextAvailableLen > 1) {
						// Check there is space for both records.
						if (totalSpaceRemaining < (writeCipher.paddedLength(1 + writeMac.getMacSize()) + 5 + writeCipher.paddedLength((nextAvailableLen - 1) + writeMac.getMacSize()) + 5)) {
							writer.record.reset();
							throw new BufferOverflowException();
						}
						// Write the leading byte.
						for (int i = 0; i < srcBuffers.length; i++) {
							if (srcBuffers[i].remaining() > 0) {
								appBytesConsumed++;
								// Reads the byte by absolute index and then moves the position by
								// hand, taking it from the first source that is not empty.
								writer.record.write(srcBuffers[i].get(srcBuffers[i].position()));
								srcBuffers[i].position(srcBuffers[i].position() + 1);
								break;
							}
						}
						if (writer.record.overflows(totalSpaceRemaining, writeMac, writeCipher)) {
							writer.record.reset();
							throw new BufferOverflowException();
						}
						writer.record.flushEncrypted(writeMac);
						writer.record.encrypt(writeCipher);
						// The first record is written with false and the final one with true.
						appBytesProduced += writer.record.fillBuffers(dstBuffers, false);
					}

					// Write the remaining data, at most APP_BUFFER_SIZE bytes.
					for (int i = 0; i < srcBuffers.length; i++) {
						// appBytesConsumed caps the total at 16384 bytes: in split mode it is
						// already 1, so sources of 10000 and 10000 give 1 + 9999 + 6384; without
						// splitting they give 10000 + 6384.
						int length = Math.min(srcBuffers[i].remaining(), APP_BUFFER_SIZE - appBytesConsumed);
						appBytesConsumed += length;
						if (srcBuffers[i].hasArray()) {
							writer.record.write(srcBuffers[i].array(), srcBuffers[i].position() + srcBuffers[i].arrayOffset(), length);
							srcBuffers[i].position(srcBuffers[i].position() + length);
						} else {
							// A source without a backing array is copied with get(), which
							// advances its position itself.
							byte[] appDataBuf = new byte[length];
							srcBuffers[i].get(appDataBuf, 0, appDataBuf.length);
							writer.record.write(appDataBuf);
						}
					}
					if (writer.record.overflows(totalSpaceRemaining, writeMac, writeCipher)) {
						writer.record.reset();
						throw new BufferOverflowException();
					}
					writer.record.flushEncrypted(writeMac);
					writer.record.encrypt(writeCipher);

					appBytesProduced += writer.record.fillBuffers(dstBuffers, true);
				} else {
					for (int i = 0; i < srcBuffers.length; i++) {
						int length = Math.min(srcBuffers[i].remaining(), APP_BUFFER_SIZE - appBytesConsumed);
						appBytesConsumed += length;
						if (srcBuffers[i].hasArray()) {
							writer.record.write(srcBuffers[i].array(), srcBuffers[i].position() + srcBuffers[i].arrayOffset(), length);
							srcBuffers[i].position(srcBuffers[i].position() + length);
						} else {
							byte[] appDataBuf = new byte[length];
							srcBuffers[i].get(appDataBuf, 0, appDataBuf.length);
							writer.record.write(appDataBuf);
						}
					}

					if (writer.record.overflows(totalSpaceRemaining, writeMac, writeCipher)) {
						writer.record.reset();
						throw new BufferOverflowException();
					}
					writer.record.flushEncrypted(writeMac);
					writer.record.encrypt(writeCipher);
					appBytesProduced = writer.record.fillBuffers(dstBuffers, true);
				}
				// After the first application data under the current keys, later writes may be
				// split.
				if (awaitingAppData) {
					awaitingAppData = false;
				}
			}
		} catch (IOException ioe) {
			handleException(ioe);
			for (int i = 0; i < srcBuffers.length; i++) {
				srcBuffers[i].position(srcPosition[i]);
			}
		} catch (RuntimeException rE) {

			// Any runtime failure rewinds the sources; an overflow becomes BUFFER_OVERFLOW with
			// zero counts, and anything else goes to handleException, which throws.
			for (int i = 0; i < srcBuffers.length; i++) {
				srcBuffers[i].position(srcPosition[i]);
			}
			if (rE instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
			} else {
				handleException(rE);
			}
		}
		return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, appBytesConsumed, appBytesProduced);
	}

	public SessionId getSessionId() {
		return sessionId;
	}

	public boolean isSecureRenegotiation() {
		return secureRenegotiation;
	}

	public void setSecureRenegotiation(boolean flag) {
		secureRenegotiation = flag;
	}

	public byte[] getClientVerifyData() {
		return clientVerifyData;
	}

	public byte[] getServerVerifyData() {
		return serverVerifyData;
	}

	public void setClientVerifyData(byte[] clientVerifyData) {
		// The array is copied, so later changes by the caller do not reach the engine's copy.
		this.clientVerifyData = new byte[clientVerifyData.length];
		System.arraycopy(clientVerifyData, 0, this.clientVerifyData, 0, this.clientVerifyData.length);
	}

	public void setServerVerifyData(byte[] serverVerifyData) {
		this.serverVerifyData = new byte[serverVerifyData.length];
		System.arraycopy(serverVerifyData, 0, this.serverVerifyData, 0, this.serverVerifyData.length);
	}

	public byte[] getPeerCertificateHash() {
		return peerCertificateHash;
	}

	public void setPeerCertificateHash(byte[] peerCertificateHash) {
		// A null hash clears the stored value; any other array is copied.
		if (peerCertificateHash == null) {
			this.peerCertificateHash = null;
			return;
		}
		this.peerCertificateHash = new byte[peerCertificateHash.length];
		System.arraycopy(peerCertificateHash, 0, this.peerCertificateHash, 0, peerCertificateHash.length);
	}

	/**
	 * XORs each char with a key char chosen by its index modulo 5; applying it twice gives back
	 * the input, because XOR undoes itself.
	 */
	private static String decodeString(String inString) {
		char[] strArray = inString.toCharArray();
		int arrayLength = strArray.length;
		int i = 0;
		do {
			char keyChar;
			switch (i % 5) {
			case 0:
				keyChar = 'q';
				break;
			case 1:
				keyChar = '\035';
				break;
			case 2:
				keyChar = ']';
				break;
			case 3:
				keyChar = '\027';
				break;
			default:
				keyChar = '\022';
			}
			strArray[i] = (char) (strArray[i] ^ keyChar);
			i++;
		} while (i < arrayLength);
		return new String(strArray);
	}
}
