/*
 * Network exception whose second constructor stores the given code and description directly.
 */
package BraleVex;

public class CAFipayNetworkException extends CAFipayException
{
    public CAFipayNetworkException() {
	super();
    }

    public CAFipayNetworkException(int code, String desc) {
	super();

	errorCode = code;
	errorDesc = desc;
    }
}
