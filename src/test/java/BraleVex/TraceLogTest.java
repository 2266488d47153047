/*
 * Turns tracing on by creating AJB_CAFIPAY_TRACE, sends two one-shot requests that carry a card
 * number, and checks that logs/CAFipay.log masks it in both.
 */
package BraleVex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job J10: the trace log, switched on by a file named AJB_CAFIPAY_TRACE, masks card data. */
class TraceLogTest {
	final File trace = new File("AJB_CAFIPAY_TRACE");
	final File log = new File("logs/CAFipay.log");

	@BeforeEach
	void traceOn() throws Exception {
		// Deleting the old log first leaves only this test's lines for the assertions.
		log.delete();
		trace.createNewFile();
	}

	@AfterEach
	void traceOff() {
		trace.delete();
		log.delete();
	}

	@Test
	void cardDataIsMaskedInTheLog() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "stx", false)) {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "100,a,b,c,d,e,f,g,h,i,j,k,4111111111111111,x");
				CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "hello 4111111111111111 x");
			});
		}
		String text = Files.readString(log.toPath());
		// In the comma-separated request, the thirteenth field keeps its last four digits: twelve
		// stars, then 1111.
		assertTrue(text.contains("100,a,b,c,d,e,f,g,h,i,j,k,************1111,x"));
		// Inside free text, all sixteen digits become stars.
		assertTrue(text.contains("hello **************** x"));
		assertFalse(text.contains("4111111111111111"));
	}
}
