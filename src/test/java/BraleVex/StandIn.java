/*
 * Starts StandInServer in a separate JVM for one port and framing, optionally with TLS from a
 * keystore made on demand. It gathers the lines the server prints so tests can wait for them with
 * saw, and close ends the process.
 */
package BraleVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/StandInServer.java as its own process and collects the lines it prints.
 */
class StandIn implements AutoCloseable {
	static final String KEYSTORE = "target/standin.p12";
	static final String PASSWORD = "changeit";

	final int port;
	/**
	 * The reader thread writes to this list while tests read it in saw, hence a concurrent list.
	 */
	final List<String> lines = new CopyOnWriteArrayList<>();
	private final Process process;

	StandIn(int port, String framing, boolean tls) throws Exception {
		this.port = port;
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> command = new ArrayList<>(List.of(java, "stubs/StandInServer.java", "" + port, framing));
		if (tls)
			command.addAll(List.of(keystore(), PASSWORD));
		// Standard error is merged into standard output, so a startup failure shows up as the
		// first line in the exception below.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// Blocking until the listening line arrives means the port is bound before the constructor
		// returns.
		if (first == null || !first.startsWith("listening"))
			throw new IllegalStateException("stand-in did not start: " + first);
		Thread reader = new Thread(() -> out.lines().forEach(lines::add));
		// Marked as a daemon so the reader cannot keep the test JVM alive after the process ends.
		reader.setDaemon(true);
		reader.start();
	}

	/** The stand-in's PKCS12 keystore (CN=localhost, O=Stand-in, C=US), made with keytool once; it also serves as trust store. */
	static synchronized String keystore() throws Exception {
		if (!new File(KEYSTORE).exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost, O=Stand-in, C=US",
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD)
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		return KEYSTORE;
	}

	/** Waits up to five seconds for the stand-in to print this line. */
	boolean saw(String line) throws InterruptedException {
		// Fifty tries of 100 ms each give the five-second limit.
		for (int i = 0; i < 50 && !lines.contains(line); i++)
			Thread.sleep(100);
		return lines.contains(line);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waits up to ten seconds for the process to exit before returning.
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
