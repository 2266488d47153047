/*
 * Exception preset to the timed-out action code with description TIMED OUT.
 */
package BraleVex;

public class CAFipayTimeoutException extends CAFipayException
{
    public CAFipayTimeoutException() {
	super();
	errorCode = CAFipayException.ACTION_CODE_TIMED_OUT;
	errorDesc = "TIMED OUT";
    }
}
