/*
 * Exception carrying a numeric action code and a text description. The static codes name possible
 * outcomes, and a new instance starts as authorized (zero) with an empty description.
 */
package BraleVex;

public class CAFipayException extends Exception
{
    static int ACTION_CODE_AUTHORIZED   = 0;
    static int ACTION_CODE_DECLINED     = 1;
    static int ACTION_CODE_BANK_DOWN    = 2;
    static int ACTION_CODE_LINE_ISSUE   = 5;
    static int ACTION_CODE_REPORT_ERROR = 6;
    static int ACTION_CODE_TRY_LATER    = 8;
    static int ACTION_CODE_TIMED_OUT    = 10;
    static int ACTION_CODE_NOT_SUPPORTED= 14;
    static int ACTION_CODE_BAD_HOST     = 15;
    static int ACTION_CODE_IO_ERROR     = 16;
    static int ACTION_CODE_TCP_ERROR    = 17;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int code) { errorCode = code; }

    public String getErrorDescription() { return new String(errorDesc); }
    /**
     * The text is copied with new String, so a null argument throws NullPointerException, and the
     * getter also returns a fresh copy.
     */
    public void setErrorDescription(String str) { errorDesc = new String(str); }

    public int errorCode = ACTION_CODE_AUTHORIZED;
    public String errorDesc = "";

    /**
     * Builds one exception, sets the authorized code with the text APPROVED, and prints both
     * through the getters.
     */
    public static void main(String arg[])
    {
	CAFipayException exc = new CAFipayException();

	exc.setErrorCode(ACTION_CODE_AUTHORIZED);
	exc.setErrorDescription("APPROVED");

	System.out.println("Error code is " + exc.getErrorCode());
	System.out.println("Error desc is " + exc.getErrorDescription());
    }
}
