/*
 * Stand-in for the payment server, which cannot be had here. It approves nothing and decides
 * nothing: it answers each request with the same text in the same framing, and prints one line
 * per request (framing, the node ID where one came, the text).
 *
 * java stubs/StandInServer.java PORT FRAMING [KEYSTORE PASSWORD]
 * FRAMING: stx (STX text ETX), 4int (4-byte big-endian length, text) or fipay (optional 15-byte
 * node-ID packet starting with 253, then <02><02><len lo><len hi><00><00> text).
 * Listens on 127.0.0.1 only; serves TLS when a PKCS12 keystore is given.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String framing = args[1];
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket server;
		if (args.length > 3) {
			char[] password = args[3].toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream fis = new FileInputStream(args[2])) {
				ks.load(fis, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, local);
		} else {
			server = new ServerSocket(port, 50, local);
		}
		System.out.println("listening on 127.0.0.1:" + port + " framing " + framing
				+ (args.length > 3 ? " tls" : ""));
		while (true) {
			Socket conn = server.accept();
			new Thread(() -> serve(conn, framing)).start();
		}
	}

	static void serve(Socket conn, String framing) {
		try (conn) {
			DataInputStream in = new DataInputStream(conn.getInputStream());
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			String nodeID = null;
			while (true) {
				byte[] text;
				int first = in.read();
				if (first == -1)
					return;
				if (framing.equals("stx")) {
					if (first != 2)
						continue;
					StringBuilder sb = new StringBuilder();
					int c;
					while ((c = in.readUnsignedByte()) != 3)
						sb.append((char) c);
					text = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
				} else if (framing.equals("4int")) {
					text = new byte[(first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort()];
					in.readFully(text);
				} else if (first == 253) {
					byte[] id = new byte[14];
					in.readFully(id);
					nodeID = new String(id, StandardCharsets.ISO_8859_1).replace("\0", "");
					continue;
				} else {
					byte[] header = new byte[5];
					in.readFully(header);
					text = new byte[(header[1] & 0xff) | ((header[2] & 0xff) << 8)];
					in.readFully(text);
				}
				System.out.println(framing + (nodeID != null ? " node " + nodeID : "") + " text "
						+ new String(text, StandardCharsets.ISO_8859_1));
				nodeID = null;
				int len = text.length;
				if (framing.equals("stx"))
					out.write(2);
				else if (framing.equals("4int"))
					out.writeInt(len);
				else
					out.write(new byte[] { 2, 2, (byte) len, (byte) (len >> 8), 0, 0 });
				out.write(text);
				if (framing.equals("stx"))
					out.write(3);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed mid-frame
		} catch (IOException e) {
			System.out.println("connection error: " + e);
		}
	}
}
