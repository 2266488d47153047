/*
 * Runs single request-and-answer calls of CAFipay.AJB_MSGAPI against StandIn servers in each
 * framing, checking both the echoed answer and the line the server logged. It also covers TLS
 * chosen by port, a timed-out partial answer, and the action codes carried by network and timeout
 * failures.
 */
package BraleVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** Jobs J1-J5: one-shot exchanges through CAFipay.AJB_MSGAPI. */
class OneShotTest {

	@Test
	void stxExchange() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "stx", false)) {
			assertEquals("100,a,b,c", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "100,a,b,c"));
			assertTrue(server.saw("stx text 100,a,b,c"));
		}
	}

	@Test
	void fourIntExchange() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "4int", false)) {
			// The *4INT mode makes the client use the 4-byte length framing that this server
			// expects.
			assertEquals("hello 4int", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "hello 4int", "*4INT"));
			assertTrue(server.saw("4int text hello 4int"));
		}
	}

	@Test
	void fipayExchangeSendsNodeID() throws Exception {
		try (StandIn server = new StandIn(StandIn.freePort(), "fipay", false)) {
			assertEquals("first", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "first", "*FIPAY", "NODE42"));
			assertEquals("second", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "second", "*FIPAY"));
			assertTrue(server.saw("fipay node NODE42 text first"));
			// Without a node ID argument, the client is expected to send F00001.
			assertTrue(server.saw("fipay node F00001 text second"));
		}
	}

	@Test
	void fipayAnswerAfterTimedOutPartialAnswer() throws Exception {
		try (ServerSocket partial = new ServerSocket(0); StandIn server = new StandIn(StandIn.freePort(), "fipay", false)) {
			new Thread(() -> {
				try (Socket s = partial.accept()) {
					// The header announces five text bytes but only two follow; holding the socket
					// for three seconds lets the one-second timeout fire mid-frame, and the next
					// call to a different server must still get its whole answer.
					s.getOutputStream().write(new byte[] { 2, 2, 5, 0, 0, 0, 'a', 'b' });
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}).start();
			assertThrows(CAFipayTimeoutException.class,
					() -> CAFipay.AJB_MSGAPI(1, "127.0.0.1", partial.getLocalPort(), "x", "*FIPAY"));
			assertEquals("whole", CAFipay.AJB_MSGAPI(5, "127.0.0.1", server.port, "whole", "*FIPAY"));
		}
	}

	@Test
	void tlsChosenByPort() throws Exception {
		try (StandIn v3 = new StandIn(26450, "stx", true); StandIn v4 = new StandIn(26550, "fipay", true)) {
			// No TLS flag is passed, so the client must decide on TLS from the port number alone.
			assertEquals("over tls", CAFipay.AJB_MSGAPI(5, "127.0.0.1", 26450, "over tls"));
			assertEquals("over tls v4", CAFipay.AJB_MSGAPI(5, "127.0.0.1", 26550, "over tls v4"));
			assertTrue(v3.saw("stx text over tls"));
			assertTrue(v4.saw("fipay node F00001 text over tls v4"));
		}
	}

	@Test
	void failuresCarryActionCodes() throws Exception {
		// The .invalid top-level domain never resolves, which gives the bad-host code.
		assertEquals(CAFipayException.ACTION_CODE_BAD_HOST, assertThrows(CAFipayNetworkException.class,
				() -> CAFipay.AJB_MSGAPI(5, "no-such-host.invalid", 24900, "x")).getErrorCode());
		assertEquals(CAFipayException.ACTION_CODE_TCP_ERROR, assertThrows(CAFipayNetworkException.class,
				() -> CAFipay.AJB_MSGAPI(5, "127.0.0.1", StandIn.freePort(), "x")).getErrorCode());
		try (ServerSocket silent = new ServerSocket(0)) {
			// The listening socket never accepts or answers, so with a one-second timeout the
			// exchange fails with the timed-out code.
			assertEquals(CAFipayException.ACTION_CODE_TIMED_OUT, assertThrows(CAFipayTimeoutException.class,
					() -> CAFipay.AJB_MSGAPI(1, "127.0.0.1", silent.getLocalPort(), "x")).getErrorCode());
		}
	}
}
