/*
 * The library's short example: a caller that sends one request and prints the answer.
 *
 * java -cp target/classes examples/SendRequest.java TIMEOUT HOST PORT REQUEST_FILE [MODE [NODE_ID]]
 */

import BraleVex.CAFipay;
import BraleVex.CAFipayException;

public class SendRequest {

	public static void main(String[] args) throws Exception {
		int timeout = Integer.parseInt(args[0]);
		int port = Integer.parseInt(args[2]);
		String request = CAFipay.GetReqFromFile(args[3]);
		try {
			String response;
			if (args.length > 5)
				response = CAFipay.AJB_MSGAPI(timeout, args[1], port, request, args[4], args[5]);
			else if (args.length > 4)
				response = CAFipay.AJB_MSGAPI(timeout, args[1], port, request, args[4]);
			else
				response = CAFipay.AJB_MSGAPI(timeout, args[1], port, request);
			System.out.println("Response: " + response);
		} catch (CAFipayException e) {
			System.out.println("Error code: " + e.getErrorCode());
			System.out.println("Error description: " + e.getErrorDescription());
		}
	}
}
