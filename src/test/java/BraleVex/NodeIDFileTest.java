/*
 * Checks that a one-shot *FIPAY exchange reads its node ID from cafipay.nodeID in the working
 * directory when none is passed, and that a passed ID takes precedence.
 */
package BraleVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job J3: AJB_MSGAPI takes the *FIPAY node ID from cafipay.nodeID though no CAFipay object is made. */
class NodeIDFileTest {
	static final File NODE_ID_FILE = new File("cafipay.nodeID");

	@BeforeAll
	static void writeNodeIDFile() throws Exception {
		// The trailing newline must be dropped, since the server is expected to log FILE77 alone.
		Files.writeString(NODE_ID_FILE.toPath(), "FILE77\n");
	}

	@AfterAll
	static void removeNodeIDFile() {
		// Removed so the file does not outlive this class.
		NODE_ID_FILE.delete();
	}

	@Test
	void nodeIDFromFileUnlessPassedIn() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "fipay", false)) {
			assertEquals("first", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "first", "*FIPAY"));
			assertEquals("second", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "second", "*FIPAY", "NODE42"));
			assertTrue(server.saw("fipay node FILE77 text first"));
			assertTrue(server.saw("fipay node NODE42 text second"));
		}
	}
}
