/*
 * Client that sends request messages to a host over plain TCP or TLS and reads one reply back, in
 * two ways. An instance keeps one connection. SEND_MSGAPI and RECV_MSGAPI open it on demand
 * through Connect, which rotates through a comma-separated address list, may add a random port
 * offset and, in *FIPAY mode, first sends a node-ID packet. Requests are framed either as STX body
 * ETX or with a six-byte header carrying a little-endian length, and GetRespBuf cuts replies out
 * of ReceivedBuffer. The static AJB_MSGAPI instead opens a socket for each call, picks TLS and
 * framing from the port range and Mode, writes one request, reads one reply and closes. Failures
 * are logged through LogMsg and raised as CAFipayNetworkException or CAFipayTimeoutException.
 */
package BraleVex;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Instance methods share one socket and one ReceivedBuffer, so an instance carries one
 * conversation at a time. The static AJB_MSGAPI path uses no instance state except fipayNodeID and
 * RecBuf.
 */
public class CAFipay {

	// Socket information
	Socket m_MyConn = null;
	/**
	 * Set by Connect and nulled by Disconnect; Send and Read assume Connect has already run.
	 */
	PrintStream m_dataout = null;
	InputStream m_datain = null;
	String m_IPaddress;
	int m_PortNumber;
	/**
	 * Received bytes held one char per byte, with values 0..255; Connect and Disconnect empty it
	 * and GetRespBuf consumes complete frames from its front.
	 */
	String ReceivedBuffer;
	/**
	 * Set true only as the last step of a successful Connect, so a connect that fails part-way
	 * leaves it false.
	 */
	boolean isConnected = false;
	String m_KeyStore = "";
	String m_KeyStorePassword = "";
	String m_TrustStore = "";
	String m_TrustStorePassword = "";
	/**
	 * Connect also forces this true for port 23999, and it then stays true for later connects.
	 */
	boolean m_isSSL = false;
	/**
	 * Defaults to true; when true, the TLS layer accepts any server chain and CheckCert skips the
	 * name check.
	 */
	boolean m_isNoAuthenticate = true;
	String m_NodeID = "";
	String m_Mode = "";
	/**
	 * Count of consecutive ports to choose from on each connect; 1 or less means the base port is
	 * always used.
	 */
	int m_Random = 1;
	/**
	 * "*" turns off the name check; a comma list is paired by index with the address list.
	 */
	String m_CertName = "*";

	// For failover support
	String[] m_IPList;
	/**
	 * Stays 0 unless m_IPaddress contains a comma, and then Connect uses m_IPaddress whole.
	 */
	int m_IPListCount = 0;
	String[] m_CertList;
	int m_CertListCount = 0;
	String m_CurrentIP = "";
	/**
	 * Index of the address the next Connect will use, wrapping modulo m_IPListCount.
	 */
	int whoToCall = 0;
	int m_CurrentPort;
	String m_CurrentCert = "*";
	/**
	 * Loaded when the class initialises and reloaded by every base_init, so it is shared by all
	 * instances and by AJB_MSGAPI.
	 */
	static String fipayNodeID = getNodeIDFromFile();
	/**
	 * Static receive buffer for AJB_MSGAPI's FIPAY replies; AJB_MSGAPI reads and writes it only
	 * while holding the CAFipay class lock.
	 */
	static String RecBuf = "";

	/**
	 * Constructor with no parameters (SSL defaults to false)
	 */
	public CAFipay() {
		// Defaults: local host, port 24900, plain TCP and an empty mode, so messages use STX/ETX
		// framing.
		m_IPaddress = "127.0.0.1";
		m_PortNumber = 24900;
		ReceivedBuffer = "";
		base_init();
	}

	/**
	 * Constructor with IP Address and Port (SSL defaults to false)
	 */
	public CAFipay(String IPAddress, int PortNumber) {
		m_IPaddress = new String(IPAddress);
		m_PortNumber = PortNumber;
		ReceivedBuffer = "";
		base_init();
	}

	/**
	 * Finalized Constructor with IP Address, Port, SSL flag and Node ID
	 */
	public CAFipay(String IPAddress, int PortNumber, String NodeID,
			String Mode, int Rand, boolean useSSL, boolean doAuthentication) {
		// doAuthentication is stored inverted, so passing true enables both the trust-store check
		// and CheckCert.
		this.m_IPaddress = new String(IPAddress);
		this.m_PortNumber = PortNumber;
		this.m_isSSL = useSSL;
		this.m_isNoAuthenticate = !doAuthentication;
		this.m_NodeID = NodeID;
		this.m_Mode = Mode;
		this.m_Random = Rand;
		ReceivedBuffer = "";
		LogMsg("IP =" + m_IPaddress + ",Port=" + m_PortNumber + ",NodeID="
				+ m_NodeID + ",Rand=" + m_Random + ",Loadpool=" + m_Mode
				+ ",SSL=" + m_isSSL + ",Auth=" + (!m_isNoAuthenticate));
		this.base_init();
	}

	/**
	 * Finalized Constructor with IP Address, Port, SSL flag and Node ID and Certificate Name
	 */
	public CAFipay(String IPAddress, int PortNumber, String NodeID,
			String Mode, int Rand, boolean useSSL, boolean doAuthentication,
			String CertName) {
		this.m_IPaddress = new String(IPAddress);
		this.m_PortNumber = PortNumber;
		this.m_isSSL = useSSL;
		this.m_isNoAuthenticate = !doAuthentication;
		this.m_NodeID = NodeID;
		this.m_Mode = Mode;
		this.m_Random = Rand;
		this.m_CertName = CertName;
		ReceivedBuffer = "";
		LogMsg("The IP=" + m_IPaddress + ",Port=" + m_PortNumber + ",NodeID="
				+ m_NodeID + ",Rand=" + m_Random + ",Loadpool=" + m_Mode
				+ ",SSL=" + m_isSSL + ",Auth=" + (!m_isNoAuthenticate)
				+ ",CertName=" + m_CertName);
		this.base_init();
	}

	/**
	 * Finalized Constructor with IP Address, Port and Node ID and Certificate Name For FIPAY only
	 */
	public CAFipay(String IPAddress, int PortNumber, String NodeID, int Rand,
			String CertName) {
		// FIPAY-only form: it always uses TLS with authentication and FIPAY framing. A null
		// CertName keeps the default "*", which skips the name check.
		this.m_IPaddress = new String(IPAddress);
		this.m_PortNumber = PortNumber;
		this.m_isSSL = true;
		this.m_isNoAuthenticate = false;
		this.m_NodeID = NodeID;
		this.m_Mode = "*FIPAY";
		this.m_Random = Rand;
		if (CertName != null)
			this.m_CertName = CertName;
		LogMsg("IP=" + m_IPaddress + ",Port=" + m_PortNumber + ",NodeID="
				+ m_NodeID + ",Rand=" + m_Random + ",Loadpool=" + m_Mode
				+ ",SSL=" + m_isSSL + ",Auth=" + (!m_isNoAuthenticate)
				+ ",CertName=" + m_CertName);
		ReceivedBuffer = "";
		this.base_init();
	}

	/**
	 * Splits the address and certificate strings only when a comma appears after the first
	 * character; otherwise both counts stay 0 and Connect uses the whole strings. For example,
	 * "hostA,hostB" gives two entries and restarts rotation at index 0. Every call also rereads
	 * the node-ID file, which updates the static fipayNodeID for all instances.
	 */
	private void base_init() {
		m_IPListCount = m_CertListCount = 0;
		if (m_IPaddress.indexOf(',') > 0) {
			m_IPList = m_IPaddress.split(",");
			m_IPListCount = m_IPList.length;
			// Start with the first IP in list
			m_CurrentIP = "";
			whoToCall = 0; // which IP to call next time
			for (int i = 0; i < m_IPListCount; i++) {
				LogMsg("IP:" + i + ":=[" + m_IPList[i] + "]");
			}
		}

		if (m_CertName.indexOf(',') > 0) {
			m_CertList = m_CertName.split(",");
			m_CertListCount = m_CertList.length;
			for (int i = 0; i < m_CertListCount; i++) {
				LogMsg("Cert:" + i + ":=[" + m_CertList[i] + "]");
			}
		}
		fipayNodeID = getNodeIDFromFile();
	}

	/**
	 * Check to see if socket is connected.
	 */
	private synchronized boolean IsConnected() {
		// Requires both a socket object and the flag. Disconnect clears both, so the next send or
		// receive reconnects.
		if (m_MyConn != null)
			return isConnected;
		return false;
	}

	/**
	 * Waits at most the 1000 ms read timeout that Connect sets. A timeout surfaces as
	 * InterruptedIOException, and end of stream as -1.
	 */
	private synchronized int Read() throws IOException {
		return this.m_datain.read();
	}

	/**
	 * Send a String
	 */
	private synchronized boolean Send(String Reqbuf) {
		// PrintStream never throws on a write failure, so the result is the checkError flag: true
		// means the write failed.
		m_dataout.print(Reqbuf);
		m_dataout.flush();
		return m_dataout.checkError();
	}

	/**
	 * Verify Server's Certificate Name against Expected
	 * Certificate Name
	 */
	private boolean CheckCert(SSLSocket sslsock) {
		// With expected name "*" or authentication off, this returns true without reading the
		// session. Otherwise only the first peer certificate is checked. Its common name is the
		// text after a leading "CN=" up to the first comma, compared ignoring case: the subject
		// "CN=pos01,OU=Store" gives "pos01", which matches an expected "POS01".
		if (m_CurrentCert.equalsIgnoreCase("*") || m_isNoAuthenticate) {
			// no need to validate server's certificate
			return true;
		}
		X509Certificate cert;
		SSLSession session = sslsock.getSession();
		try {
			cert = (X509Certificate) session.getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e) {
			LogMsg("server did not present a valid certificate.");
			return false;
		}
		Principal p = cert.getSubjectDN();
		LogMsg("server cert name:[" + p.getName() + "], root cert name:["
				+ cert.getIssuerDN().getName() + "]");
		if (!p.getName().startsWith("CN=")) {
			LogMsg("server certificate does not have common name!");
			return false;
		}
		String actualCommonName = p.getName().substring(3).split(",")[0];
		if (!actualCommonName.equalsIgnoreCase(m_CurrentCert)) {
			LogMsg("server cert name does not match! actual name:["
					+ actualCommonName + "], expect name:[" + m_CurrentCert
					+ "]");
			return false;
		}
		LogMsg("server cert name matches.");
		return true;
	}

	/**
	 * Connect socket if not already connected
	 */
	private synchronized void Connect() throws UnknownHostException,
			IOException {
		try {
			// Drops bytes left over from an earlier connection so GetRespBuf cannot match a stale
			// frame.
			ReceivedBuffer = "";

			// Port 23999 switches this instance to TLS for this connect and every later one.
			if (m_PortNumber == 23999) {
				LogMsg("Doing SSL to Fipay");
				m_isSSL = true;
			}

			// With a list, each Connect takes the next address and the certificate name at the
			// same index, or "*" when the certificate list is shorter. Three addresses give
			// indices 0,1,2,0 and so on. The index advances before the attempt, so after a failed
			// connect the next call tries the following address.
			if (m_IPListCount > 1) {
				// use the list of IPs for failover support
				m_CurrentIP = m_IPList[whoToCall];

				if (whoToCall < m_CertListCount) {
					m_CurrentCert = m_CertList[whoToCall];
				} else {
					m_CurrentCert = "*";
				}
				LogMsg("whoToCall=" + whoToCall + ",CertListCount="
						+ m_CertListCount + ",CurrentCert=" + m_CurrentCert);
				whoToCall++;
				whoToCall %= m_IPListCount;
			} else {
				m_CurrentIP = m_IPaddress;
				m_CurrentCert = m_CertName;
			}
			// With m_Random = 3 and port 24900, nextInt(3) yields 0..2, so the port is 24900,
			// 24901 or 24902.
			if (m_Random > 1) {
				Random r = new Random();
				int rand = r.nextInt(m_Random);
				LogMsg("ActualRand=" + rand + ",RandBase=" + m_Random);
				m_CurrentPort = m_PortNumber + rand;
			} else {
				m_CurrentPort = m_PortNumber;
			}

			// Create SSL/Normal socket
			if (m_isSSL) {
				SSLSocketFactory sslsocketfactory = null;
				// Chooses the trust source. With authentication off, the factory accepts whatever
				// chain the server sends; with both store paths empty, the JVM default factory is
				// used; otherwise the PKCS12 stores named by the fields are loaded.
				if (m_isNoAuthenticate) {
					// do not need SSL Authentication, encryption only
					LogMsg("Do SSL encryption only");
					sslsocketfactory = getSSLSocketFactory(null, null, null,
							null, true);
				} else if (this.m_KeyStore == "" && this.m_TrustStore == "") {
					// Use default certificates
					LogMsg("Do autentication by using the default SSL keystore");
					sslsocketfactory = (SSLSocketFactory) SSLSocketFactory
							.getDefault();
				} else {
					// do autentication by using specified certificates
					LogMsg("Do autentication by using specified certificate store");
					sslsocketfactory = getSSLSocketFactory(m_TrustStore,
							m_TrustStorePassword, m_KeyStore,
							m_KeyStorePassword, false);
				}

				// Create the SocketAddress from the IP address.
				LogMsg("Connect legacy socket to IP=" + m_CurrentIP + " and Port = " + m_CurrentPort);
				InetAddress inetAddress = InetAddress.getByName(m_CurrentIP);
				SocketAddress socketAddress = new InetSocketAddress(
						inetAddress, m_CurrentPort);

				// Create & connect the socket.
				Socket thesocket = new Socket();
				int timeoutInMs = 20000; // 20 seconds
				thesocket.connect(socketAddress, timeoutInMs);

				LogMsg("SSL Handshaking with host IP=" + m_CurrentIP + " and Port = " +
						m_CurrentPort);

				m_MyConn = sslsocketfactory.createSocket(thesocket, m_CurrentIP, m_CurrentPort, true);
				((SSLSocket) m_MyConn).startHandshake();

				// Verify server's certificate
				LogMsg("Checking peer certificate..");
				// The handshake has to finish before CheckCert, because the peer certificates come
				// from the established session. On a name mismatch the connection is closed before
				// the exception is thrown.
				if (!CheckCert((SSLSocket) m_MyConn)) {
					Disconnect();
					throw new IOException(
							"Failed to validate server certificate");
				}
				LogMsg("Passed SSL server certificate authentication");
			} else {
				// Connect to the host using the IP Address and Port Number
				LogMsg("Connecting to non-SSL host IP=" + m_CurrentIP + " and Port = " + m_CurrentPort);
				m_MyConn = new Socket(m_CurrentIP, m_CurrentPort);
			}

			// Once connected, set socket timeout (read timeout)
			m_MyConn.setSoTimeout(1000);
			// Streams are created only once the socket is ready, and the flag is set afterwards.
			// The 1000 ms read timeout set just before is what lets RECV_MSGAPI return after a
			// second with no data.
			m_dataout = new PrintStream(m_MyConn.getOutputStream(), true);
			m_datain = m_MyConn.getInputStream();
			isConnected = true;
			// In *FIPAY mode the first bytes on each new connection form a 15-byte packet: byte
			// 253, then the node ID with one byte per character, then zero padding. Node IDs of up
			// to 14 characters fit, and each character is cast to a byte, keeping its low 8 bits.
			if (m_Mode.equalsIgnoreCase("*FIPAY")) {
				// Send NodeID to RTS
				LogMsg("Sending nodeID:" + m_NodeID + " to RTS");
				byte tmp[] = new byte[15];
				for (int i = 0; i < 15; i++)
					tmp[i] = 0;
				tmp[0] = (byte) 253;
				for (int i = 0; i < m_NodeID.length(); i++) {
					tmp[i + 1] = (byte) m_NodeID.charAt(i);
				}
				m_dataout.write(tmp);
			}
		} catch (GeneralSecurityException e) {
			// Security setup errors are rethrown as IOException, so callers map them to
			// ACTION_CODE_IO_ERROR.
			throw new IOException (e.toString());
		}

	}

	/**
	 * Disconnect socket if connected
	 */
	private synchronized void Disconnect() {
		// The flag and buffer are cleared before any close, so even if a close throws, the next
		// call sees the instance as disconnected and reconnects. Close errors are only logged.
		isConnected = false;
		ReceivedBuffer = "";
		try {
			// Close old connection if it exists
			if (m_dataout != null) {
				m_dataout.close();
				m_dataout = null;
			}
			if (m_datain != null) {
				m_datain.close();
				m_datain = null;
			}
			if (m_MyConn != null) {
				LogMsg("Closing old connection to host: IP = " + m_CurrentIP
						+ " and Port = " + m_CurrentPort);
				m_MyConn.close();
				LogMsg("Closed old connection");
				m_MyConn = null;
			}
		} catch (IOException exc) {
			LogMsg("Couldn't close I/O on socket for : IP = " + m_CurrentIP
					+ " and Port = " + m_CurrentPort);
		}
	}

	/**
	 * Mutator to set the IP Address. Can be single or multiple IP. (Splitting
	 * by comma).
	 */

	public void SetIPAddress(String IPAddress) {
		// Drops the current connection before the change, and base_init then restarts the rotation
		// at the first entry of the new list.
		Disconnect();
		this.m_IPaddress = new String(IPAddress);
		base_init();
		LogMsg("Set new IP Address: IP = " + m_IPaddress + " and Port = "
				+ m_PortNumber);
	}

	/**
	 * Mutator to set the Port Number.
	 */
	public void SetPortNumber(int PortNumber) {
		// The new port takes effect on the next Connect, which still adds any random offset from
		// m_Random.
		Disconnect();
		this.m_PortNumber = PortNumber;
		base_init();
		LogMsg("Set new Port: IP = " + m_IPaddress + " and Port = "
				+ m_PortNumber);
	}

	/**
	 * Accessor to Get the current IP Address.
	 */
	public String GetCurrentIP() {
		// Address picked by the last Connect, not the configured string; empty until Connect has
		// run.
		return m_CurrentIP;
	}

	/**
	 * Accessor to Get the current port number.
	 */
	public int GetCurrentPort() {
		return m_CurrentPort;
	}

	/**
	 * Mutator to set the Certificate name
	 */
	public void SetCertName(String CertName) {
		// Takes effect on the next Connect. A comma list is split by base_init and paired by index
		// with the addresses.
		Disconnect();
		this.m_CertName = new String(CertName);
		base_init();
		LogMsg("Set new expected server certificate name: [" + m_CertName + "]");
	}

	/**
	 * Create the Request Buffer with STX and ETX (Normal Mode) nothing (FIPAY
	 * Mode).
	 */

	public String CreateReqBuf(String RequestBuffer) {
		// *FIPAY returns the body unchanged because SEND_MSGAPI writes the six-byte header
		// separately. Other modes wrap the body as STX body ETX, so "ABC" becomes five characters.
		String ReqBuf = "";
		char cstx = 0x02;
		char cetx = 0x03;
		if (m_Mode.equalsIgnoreCase("*FIPAY")) {
			ReqBuf = RequestBuffer;
		} else {
			ReqBuf = cstx + RequestBuffer + cetx;
		}
		return ReqBuf;
	}

	/**
	 * Get the Response Buffer from the Receive Buffer. (extract the message)
	 */
	public String GetRespBuf() {
		char cstx = 0x02;
		char cetx = 0x03;
		String RespBuf = "";
		// check FIPAY Mode
		if (m_Mode.equalsIgnoreCase("*FIPAY")) {
			// A FIPAY frame is STX, one byte, a two-byte length with the low byte first, two more
			// bytes, then the body. Length bytes 44 and 1 give 44 + 1*256 = 300, so a frame is
			// taken only once startp + 306 characters are buffered; until then the buffer is left
			// alone and "" is returned. Text before the STX is dropped together with the frame.
			int startp = ReceivedBuffer.indexOf(cstx);
			if (startp >= 0) {
				if (ReceivedBuffer.length() >= startp + 6) {
					int len = ReceivedBuffer.charAt(startp + 2)
							+ ReceivedBuffer.charAt(startp + 3) * 256;
					if (ReceivedBuffer.length() >= startp + 6 + len) {
						RespBuf = ReceivedBuffer.substring(startp + 6, startp
								+ 6 + len);
						ReceivedBuffer = ReceivedBuffer.substring(startp + 6
								+ len);
					}
				}
			} else {
				// With no STX anywhere, nothing buffered can begin a frame, so the buffer is
				// emptied.
				ReceivedBuffer = "";
			}
		} else {
			int startp = ReceivedBuffer.indexOf(cstx);
			if (startp >= 0) {
				int endp = ReceivedBuffer.indexOf(cetx, startp);
				if (endp >= 0) {
					RespBuf = ReceivedBuffer.substring(startp + 1, endp);
					// The remainder kept begins at the ETX itself. The next call looks for a fresh
					// STX from there, and empties the buffer if none is present.
					ReceivedBuffer = ReceivedBuffer.substring(endp);
				}
			} else {
				ReceivedBuffer = "";
			}
		}
		return RespBuf;
	}

	/**
	 * Try and write the Request Buffer to the remote socket.
	 */

	public boolean SEND_MSGAPI(String RequestBuffer) throws CAFipayNetworkException,CAFipayTimeoutException {
		// Check for connection
		if (!IsConnected())
			try {
				// Connects lazily. UnknownHostException and SocketException are subclasses of
				// IOException, so they have to be caught first to get their own action codes; TLS
				// and certificate failures fall through to the I/O code. Every path disconnects
				// before throwing.
				Connect();
			} catch (UnknownHostException e) {
				LogMsg("SEND_MSGAPI Don't know about host: IP = " + m_CurrentIP
						+ " and Port = " + m_CurrentPort);
				LogMsg("SEND_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(
						CAFipayException.ACTION_CODE_BAD_HOST,
						"UNKNOWN HOST ERROR");
				} catch (SocketException e) {
				LogMsg("SEND_MSGAPI Error with underlying TCP protocol");
				LogMsg("SEND_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(
						CAFipayException.ACTION_CODE_TCP_ERROR,
						"INTERNAL TCP ERROR");
			} catch (IOException e) {
				LogMsg("SEND_MSGAPI Couldn't get I/O for the connection to: IP = "
						+ m_CurrentIP + " and Port = " + m_CurrentPort);
				LogMsg("SEND_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(
						CAFipayException.ACTION_CODE_IO_ERROR,
						"ERROR CREATING OR USING SOCKET");
			}

		// The six-byte header goes out before the body: STX, 2, length low byte, length high byte,
		// 0, 0. A 300-character request gives 2, 2, 44, 1, 0, 0. The length counts characters, and
		// the two bytes carry values up to 65535.
		if (m_Mode.equalsIgnoreCase("*FIPAY")) {
			// use FIPAY protocol
			// Send <STX><02><Len1><Len2><00><00>
			int len = RequestBuffer.length();
			byte tmp[] = new byte[6];
			tmp[0] = 2;
			tmp[1] = 2;
			tmp[2] = (byte) (len % 256);
			tmp[3] = (byte) (len / 256);
			tmp[4] = 0;
			tmp[5] = 0;
			try {
				m_dataout.write(tmp);
			} catch (IOException e) {
				Disconnect();
				throw new CAFipayNetworkException(
						CAFipayException.ACTION_CODE_IO_ERROR,
						"ERROR SEND NODE ID");
			}
			LogMsg("Writing: FIPAY Request D(" + (RequestBuffer.length() + 6)
					+ ":" + RequestBuffer + ")");
		} else {
			LogMsg("Writing: <STX> D(" + (RequestBuffer.length() + 2) + ":"
					+ RequestBuffer + ") <ETX>");
		}

		// The body goes through CreateReqBuf, so its framing follows the mode. A failed write
		// disconnects, so the next call reconnects, moving on to the next listed address.
		if (Send(CreateReqBuf(RequestBuffer))) {
			LogMsg("SEND_MSGAPI I/O Error writing on connection to: IP = " + m_CurrentIP +
					" and Port = " +
					m_CurrentPort);
			Disconnect();
			throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR, "ERROR WRITING SOCKET");
		}
		return true;
	}

	/**
	 * Receive the message if it arrived during the timeout period.
	 */
	public String RECV_MSGAPI() throws CAFipayNetworkException {
		// Connects first if needed, with the same error mapping as SEND_MSGAPI. A new connection
		// starts with an empty buffer.
		String RespBuf = "";
		int readchar = 0;
		if (!IsConnected())
			try {
				Connect();
			}
			catch  (UnknownHostException e) {
				LogMsg("RECV_MSGAPI Don't know about host: IP = " +
					m_CurrentIP + " and Port = " +
					m_CurrentPort);
				LogMsg("RECV_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_BAD_HOST, "UNKNOWN HOST ERROR");
			} catch (SocketException e) {
				LogMsg("RECV_MSGAPI Error with underlying TCP protocol");
				LogMsg("RECV_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
			}
			catch  (IOException e) {
				LogMsg("RECV_MSGAPI Couldn't get I/O for the connection to: IP = " +
					m_CurrentIP + " and Port = " +
					m_CurrentPort);
				LogMsg("RECV_MSGAPI Error : " + e);
				Disconnect();
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR, "ERROR CREATING OR USING SOCKET");
			}

		RespBuf = "";
		if (IsConnected()) {
			// Reads one byte at a time and tries to extract a frame after each one. The loop ends
			// at the first non-empty frame, at a read timeout, or with an exception.
			while (true) {
				try {
					readchar = Read();
					// End of stream means the peer closed. The instance disconnects and pauses 100
					// ms before throwing, so the next call reconnects.
					if (readchar == -1) {
						LogMsg("RECV_MSGAPI End of stream, Unable to read from the connection to: IP = " +
								m_CurrentIP + " and Port = " +
								m_CurrentPort);
						RespBuf = "Failed: Unable to read from connection";
						// cleanup and go back to failover
						Disconnect();
						Sleep(100);
						throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
						}
				} catch (InterruptedIOException iioe) {
					// read timed out, return whatever has been extracted
					RespBuf = GetRespBuf();
					// After a second without a byte, the method returns whatever complete frame is
					// buffered, often "". The connection stays open and partial data stays
					// buffered for the next call.
					Sleep(50);
					break;
				}
				catch (IOException e) {
					LogMsg("RECV_MSGAPI Unable to read from the connection to: IP = " +
							m_CurrentIP + " and Port = " +
							m_CurrentPort);
					LogMsg("RECV_MSGAPI Error : " + e);
					RespBuf = "Failed: Unable to read from connection";
					// cleanup and go back to failover
					Disconnect();
					throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
				}
				// Append the character to the string buffer
				this.ReceivedBuffer = ReceivedBuffer + (char) readchar;
				RespBuf = GetRespBuf();
				if (RespBuf.length() > 0)
					break;

			} // End while loop
			LogMsg("Received: D(" + RespBuf.length() + ":" + RespBuf + ")");
		} // end if
		return RespBuf;
	}


	/**
	 * Restores the interrupt flag when interrupted so the caller can still see it; the sleep then
	 * ends early.
	 */
	public static void Sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
		}
	}

	/**
	 * AJB_MSGAPI, intermediate function that creates the comm connection and
	 * sends the request buffer, and waits for a response before closing the
	 * socket comms.
	 */

	public static String AJB_MSGAPI(int Timeout, String IPaddress,
			int PortNumber, String RequestBuffer)	throws CAFipayNetworkException,CAFipayTimeoutException {
		// Uses an empty Mode, so STX/ETX framing applies unless the port is in the 26500-26599
		// range.
		return AJB_MSGAPI(Timeout, IPaddress, PortNumber, RequestBuffer, "");
	}

	public static String AJB_MSGAPI(int Timeout, String IPaddress,
			int PortNumber, String RequestBuffer, String Mode) throws CAFipayNetworkException,CAFipayTimeoutException {
		// An empty node_ID makes the FIPAY path fall back to the file value and then to a fixed
		// default.
		return AJB_MSGAPI(Timeout, IPaddress, PortNumber, RequestBuffer, Mode,
				"");
	}

	public static String AJB_MSGAPI(int Timeout, String IPaddress,
			int PortNumber, String RequestBuffer, String Mode, String node_ID)
			throws CAFipayNetworkException, CAFipayTimeoutException {
		// Opens a new connection for each call, writes one request, reads until one reply is
		// complete and closes before returning. Unlike the instance methods, it keeps no socket
		// between calls.
		Socket MyConn = null;
		PrintStream dataout = null;
		BufferedInputStream datain = null;
		int readchar = 0;
		char cstx = 0x02;
		char cetx = 0x03;
		String RespBuf = "";
		boolean b4IntMode = false;
		boolean fipayMode = false;

		boolean isSSL = false;
		boolean isSSLV4 = false;
		boolean isNoAuthenticate = true;
		String KeyStore = "";
		String KeyStorePassword = "";
		String TrustStore = "";
		String TrustStorePassword = "";
		String sendNodeID = "";

		// Check to see if this is SSL port # in range: 26400-26499 (V3)
		// or 26500-26599 (V4, FIPAY)
		try {
			// Ports 26400-26499 and 26500-26599 both get a TLS socket, and the second range also
			// forces FIPAY framing whatever Mode says. Any other port uses plain TCP.
			if (PortNumber >= 26400 && PortNumber <= 26499) {
				LogMsg("Doing SSL with V3");
				isSSL = true;
			}
			if (PortNumber >= 26500 && PortNumber <= 26599) {
				LogMsg("Doing SSL with V4");
				isSSLV4 = true;
				fipayMode = true;
			}

			if (!isSSL && !isSSLV4) {
				// use non SSL socket
				LogMsg("Connecting to non-SSL host IP=" + IPaddress
						+ " and Port = " + PortNumber);
				MyConn = new Socket(IPaddress, PortNumber);
			} else {
				SSLSocketFactory sslsocketfactory = null;
				if (isNoAuthenticate) {
					LogMsg("No Authenticate");
					sslsocketfactory = getSSLSocketFactory(null, null, null,
							null, true);
				} else if (KeyStore == "" && TrustStore == "") {
					LogMsg("Default SSL");
					sslsocketfactory = (SSLSocketFactory) SSLSocketFactory
							.getDefault();
				} else {
					LogMsg("Loading certificates");
					sslsocketfactory = getSSLSocketFactory(TrustStore,
							TrustStorePassword, KeyStore, KeyStorePassword,
							false);
				}
				LogMsg("Connecting to SSL host IP=" + IPaddress
						+ " and Port = " + PortNumber);
				// createSocket connects here, and the TLS handshake then runs on the first read or
				// write.
				MyConn = sslsocketfactory.createSocket(IPaddress,
						PortNumber);
				LogMsg("done with createSocket!");
			}

			// Timeout is in seconds, so 30 gives a 30000 ms read timeout. A value of 0 gives
			// setSoTimeout(0), under which reads wait with no limit.
			MyConn.setSoTimeout(Timeout * 1000);
			dataout = new PrintStream(MyConn.getOutputStream(), true);
			datain = new BufferedInputStream(MyConn.getInputStream());
		} catch (GeneralSecurityException e) {
			// None of these setup paths has opened streams yet, so each one only maps the cause to
			// an action code; SSL context errors share ACTION_CODE_BAD_HOST.
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_BAD_HOST, "SSL INIT ERROR");
		} catch (UnknownHostException e) {
			LogMsg("Don't know about host: IP = " + IPaddress + " and Port = "
					+ PortNumber);
			LogMsg("Error : " + e);
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_BAD_HOST, "UNKNOWN HOST ERROR");
		} catch (SocketException e) {
			LogMsg("Error with underlying TCP protocol");
			LogMsg("Error : " + e);
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
		} catch (IOException e) {
			LogMsg("Couldn't get I/O for the connection to: IP = " + IPaddress
					+ " and Port = " + PortNumber);
			LogMsg("Error : " + e);
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_IO_ERROR,
					"ERROR CREATING OR USING SOCKET");
		}

		// Text framing is used only when Mode is not *FIPAY and the port is outside the
		// 26500-26599 range.
		if (!Mode.equalsIgnoreCase("*FIPAY") && !fipayMode) {
			if (Mode.equalsIgnoreCase("*4INT")) {
				b4IntMode = true;
				LogMsg("Using *4INT Mode");
			}
			// *4INT puts a four-byte big-endian length before the body: two zero bytes, then the
			// high and low bytes. A 300-character request is preceded by 0x00 0x00 0x01 0x2C.
			if (b4IntMode) {

				LogMsg("Writing: 0x" + Integer.toHexString(0x00) + " 0x"
						+ Integer.toHexString(0x00) + " 0x"
						+ Integer.toHexString((RequestBuffer.length() / 256))
						+ " 0x"
						+ Integer.toHexString((RequestBuffer.length() % 256))
						+ " D(" + RequestBuffer.length() + ":" + RequestBuffer
						+ ")");

				dataout.write(0x00);
				dataout.write(0x00);
				dataout.write((RequestBuffer.length() / 256));
				dataout.write((RequestBuffer.length() % 256));

				dataout.print(RequestBuffer);
			} else {
				LogMsg("Writing: <STX> D(" + (RequestBuffer.length() + 2) + ":"
						+ RequestBuffer + ") <ETX>");
				dataout.print(cstx + RequestBuffer + cetx);
			}
		} else {
			// use FIPAY protocol

			// check Node ID
			if (!node_ID.equals("")) {
				// use passed in nodeID as sendNodeID,
				// which overrides everything
				sendNodeID = node_ID;
			} else {
				// An empty argument falls back to the value kept in fipayNodeID. If that is empty
				// too, the fixed default below is used.
				if (!fipayNodeID.equals("")) {
				// Node ID has been read from file
				// so it will be used
				sendNodeID = fipayNodeID;
				}

				if (sendNodeID.equals("")) {
				// sendNodeID is still empty!
				// Send a default Node ID
				sendNodeID = "F00001";
				}
			}

			// The same 15-byte node-ID packet that Connect sends: byte 253, the ID's characters as
			// bytes, then zero padding, so IDs of up to 14 characters fit.
			byte tmp[] = new byte[15];
			for (int i = 0; i < 15; i++)
				tmp[i] = 0;
			tmp[0] = (byte) 253;
			for (int i = 0; i < sendNodeID.length(); i++) {
				tmp[i + 1] = (byte) sendNodeID.charAt(i);
			}
			LogMsg("Sending nodeID:" + sendNodeID + " to RTS");
			try {
				dataout.write(tmp);
			} catch (IOException e) {
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR, "ERROR SEND 16 byte NODE ID");
			}

			// Send <STX><02><Len1><Len2><00><00>
			int len = RequestBuffer.length();
			// Header, then body. Its length bytes run low then high, the reverse of the *4INT
			// order.
			tmp = new byte[6];
			tmp[0] = 2;
			tmp[1] = 2;
			tmp[2] = (byte) (len % 256);
			tmp[3] = (byte) (len / 256);
			tmp[4] = 0;
			tmp[5] = 0;
			try {
				dataout.write(tmp);
				dataout.print(RequestBuffer);
			} catch (IOException e) {
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_IO_ERROR, "ERROR Sending Request");
			}
			LogMsg("Writing: FIPAY Request D(" + (RequestBuffer.length() + 6) + ":" + RequestBuffer + ")");
		}
		LogMsg("Request Written.");
		// The writes above go through a PrintStream that swallows I/O errors, so this flush and
		// checkError are where a failed send is detected.
		dataout.flush();
		if (dataout.checkError()) {
			LogMsg("I/O Error writing on connection to: IP = " + IPaddress
					+ " and Port = " + PortNumber);
			try {
				dataout.close();
				datain.close();
				MyConn.close();
			} catch (IOException exc) {
				LogMsg("Couldn't close I/O on failed read for : IP = "
						+ IPaddress + " and Port = " + PortNumber);
			}
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_IO_ERROR, "ERROR WRITING SOCKET");
		}
		// Wait for some time before reading
		Sleep(50);

		// Now read the result
		RespBuf = "";
		String recBuf = "";
		int iRespLen = 0;
		int iRespLenBytes = 0;
		// Wall-clock start for the elapsed-time test made when a read fails.
		final long start = new Date().getTime();
		boolean bStillGettingResponse = true;
		do {
			try {
				readchar = datain.read();
				if (readchar == -1) {
					LogMsg("Unable to read from the connection to: IP = " +
							IPaddress + " and Port = " +
							PortNumber);
					RespBuf = "Failed: Unable to read from connection";
					try {
						dataout.close();
						datain.close();
						MyConn.close();
					} catch (IOException exc) {
						LogMsg("Couldn't close I/O on failed read for : IP = " +
								IPaddress + " and Port = " +
								PortNumber);
					}
					throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
				}

			} catch (IOException e) {
				// Every read exception arrives here. It is reported as a timeout only if at least
				// Timeout whole seconds have passed since start, and the integer division drops
				// the remainder, so 29999 ms counts as 29. Otherwise it becomes a TCP error. Both
				// paths close the streams first.
				final long end = new Date().getTime();
				final long timeDiff = (end - start) / 1000;
				if (timeDiff >= Timeout) {
					LogMsg("Timed out on waiting for read for IP = " +
							IPaddress + " and Port = " +
							PortNumber);
					RespBuf = "Failed: Timed out waiting for response";
					try {
						dataout.close();
						datain.close();
						MyConn.close();
					} catch (IOException exc) {
						LogMsg("Couldn't close I/O on failed read for : IP = " +
								IPaddress + " and Port = " +
								PortNumber);
					}
					throw new CAFipayTimeoutException();
				}
				LogMsg("Unable to read from the connection to: IP = " +
						IPaddress + " and Port = " +
						PortNumber);
				LogMsg("Error : " + e);
				RespBuf = "Failed: Unable to read from connection";
				// Close connection from this side
				try {
					dataout.close();
					datain.close();
					MyConn.close();
				} catch (IOException exc) {
					LogMsg("Couldn't close I/O on failed read for : IP = " +
							IPaddress + " and Port = " +
							PortNumber);
				}
				throw new CAFipayNetworkException(CAFipayException.ACTION_CODE_TCP_ERROR, "INTERNAL TCP ERROR");
			}

			// Append the character to the string buffer
			if (!Mode.equalsIgnoreCase("*FIPAY") && !fipayMode) {
				if (b4IntMode) {
					// *4INT reply: the first four bytes build the length big-endian as
					// iRespLen*256 + byte, so 0, 0, 1, 44 gives 300. Later bytes are appended
					// until 300 characters are held.
					if (iRespLenBytes == 4) {
						RespBuf = RespBuf + (char) readchar;
						if (RespBuf.length() == iRespLen) {
							bStillGettingResponse = false;
						} else {
							bStillGettingResponse = true;
						}
					} else {
						iRespLen = (iRespLen * 256);
						iRespLen += readchar;

						iRespLenBytes++;
						LogMsg("Got byte " + iRespLenBytes
								+ " of Response Length: 0x"
								+ Integer.toHexString(readchar)
								+ " RespLen now " + iRespLen);
						bStillGettingResponse = true;
					}
				} else {
					// Text reply: STX and ETX bytes are not stored, and the first ETX ends the
					// reply.
					if (readchar != cstx && readchar != cetx) {
						RespBuf = RespBuf + (char) readchar;
					}
					if (readchar == cetx) {
						bStillGettingResponse = false;
					} else {
						bStillGettingResponse = true;
					}
				}
			} else {
				// RecBuf is static and shared by all threads, so the append, the parse and the
				// copy back happen under the class lock. The local recBuf carries this call's
				// bytes between iterations, so whatever another call left in RecBuf is replaced,
				// not mixed in.
				synchronized (CAFipay.class) {
					RecBuf = recBuf + (char) readchar;
					RespBuf = GetFipayRespBuf();
					recBuf = RecBuf;
				}
				if (RespBuf.length() > 0) {
					bStillGettingResponse = false;
				}
			}
		} while (bStillGettingResponse);
		LogMsg("Received: D(" + RespBuf.length() + ":" + RespBuf + ")");

		// Close connection from this side
		try {
			// A failure here turns a reply that was already received into an ERROR CLOSING SOCKET
			// exception.
			dataout.close();
			datain.close();
			MyConn.close();
		} catch (IOException e) {
			LogMsg("Couldn't close I/O: IP = " + IPaddress + " and Port = "
					+ PortNumber + " Response Received = " + RespBuf);
			LogMsg("Error : " + e);
			RespBuf = "Failed: Unable to close connection";
			throw new CAFipayNetworkException(
					CAFipayException.ACTION_CODE_IO_ERROR, "ERROR CLOSING SOCKET");
		}

		return RespBuf;
	} // End AJB_MSGAPI Function

	/**
	 * Log a Message
	 */
	static void LogMsg(String Msg) {
		// Logs only when CAFipaySys.CheckEnv() returns true. Each call opens logs/CAFipay.log for
		// append, writes one line, closes the file and echoes the line to standard output. The
		// text goes through CAFipayMask.Mask before either output, and the timestamp uses a
		// 12-hour clock with an AM/PM marker.
		SimpleDateFormat myFormat = new SimpleDateFormat(
				"dd/MM/yyyy hh:mm:ss a");
		Date now = new Date();
		String dattim = myFormat.format(now);
		CAFipaySys ajbsys = new CAFipaySys();
		if (ajbsys.CheckEnv()) {
			try {
				File subDir = new File(
						System.getProperty("user.dir")
								+ System.getProperty("file.separator") + "logs");
				subDir.mkdir();
				String target = "logs"
						+ System.getProperty("file.separator") + "CAFipay.log";
				String ver = System.getProperty("java.version");

				FileWriter WR = new FileWriter(target, true);
				BufferedWriter OUT = new BufferedWriter(WR);
				Msg = CAFipayMask.Mask(Msg);
				OUT.write(dattim + " v" + ver + " CAFIPAY " + Msg + "\n");
				OUT.close();
				System.out.println(dattim + " CAFIPAY " + Msg);
			} catch (IOException e) {
				System.out.println("Error -- " + e.toString());
			}
		}
	}

	protected static SSLSocketFactory getSSLSocketFactory(String trustStore,
			String trustStorePassword, String keyStore,
			String keyStorePassword, boolean NoAuthentication)
			throws IOException, GeneralSecurityException {
		// With NoAuthentication the trust manager's check methods print the auth type and return
		// without throwing, so the handshake goes ahead whatever chain the server presents, and
		// null key managers mean no client key is offered. Otherwise both PKCS12 stores are loaded
		// from the given file paths.
		SSLContext context = SSLContext.getInstance("TLS");
		if (NoAuthentication) {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println(authType);
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
					System.out.println(authType);
				}
			} };
			context.init(null, trustAllCerts, null);
		} else {
			TrustManager[] tms = getTrustManagers(trustStore,
					trustStorePassword);
			KeyManager[] kms = getKeyManagers(keyStore, keyStorePassword);
			context.init(kms, tms, null);
		}
		return context.getSocketFactory();
	}

	protected static KeyManager[] getKeyManagers(String keyStore,
			String keyStorePassword) throws IOException,
			GeneralSecurityException {

		// The same password opens the store and unlocks its private keys, so both have to share
		// one password.
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);
		FileInputStream fis = new FileInputStream(keyStore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(fis, keyStorePassword.toCharArray());
		fis.close();
		kmFact.init(ks, keyStorePassword.toCharArray());
		return kmFact.getKeyManagers();
	}

	protected static TrustManager[] getTrustManagers(String trustStore,
			String trustStorePassword) throws IOException,
			GeneralSecurityException {
		// Trust anchors come from the PKCS12 file at trustStore. No key password is needed because
		// only certificates are used.
		String alg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);
		FileInputStream fis = new FileInputStream(trustStore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(fis, trustStorePassword.toCharArray());
		fis.close();
		tmFact.init(ks);
		return tmFact.getTrustManagers();
	}

	public static String GetReqFromFile(String filename) throws IOException {
		// A single read of up to 1024 characters. Longer content is cut at whatever that read
		// returns, and an empty file gives "" because read then returns -1.
		String req = "";
		FileReader fr = new FileReader(filename);
		char cbuf[] = new char[1024];
		int len = fr.read(cbuf, 0, 1024);
		if (len > 0)
			req = new String(cbuf, 0, len);
		fr.close();
		return req;
	}

	public static String getNodeIDFromFile() {
		// Looks for cafipay.nodeID relative to the working directory. A missing file or any read
		// error gives "", and the content is trimmed, so a trailing newline is dropped.
		String nodeID = "";

		try {
			File nodeIdFile = new File("cafipay.nodeID");
			if (nodeIdFile.exists()) {
				System.out.println("Read nodeID from file cafipay.nodeID");
				// Use nodeID from file cafipay.nodeID
				nodeID = GetReqFromFile("cafipay.nodeID");
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}

		return nodeID.trim();
	}

	public static String GetFipayRespBuf() {
		// Parses frames the same way as the *FIPAY branch of GetRespBuf, but on the static RecBuf.
		// Because it reads and rewrites RecBuf, its caller holds the CAFipay class lock.
		char cstx = 0x02;
		String RespBuf = "";
		int startp = RecBuf.indexOf(cstx);
		if (startp >= 0) {
			if (RecBuf.length() >= startp + 6) {
				int len = RecBuf.charAt(startp + 2)
						+ RecBuf.charAt(startp + 3) * 256;
				if (RecBuf.length() >= startp + 6 + len) {
					RespBuf = RecBuf.substring(startp + 6, startp + 6 + len);
					RecBuf = RecBuf.substring(startp + 6 + len);
				}
			}
		} else {
			RecBuf = "";
		}
		return RespBuf;
	}
}
