package app.selberix;

/**
 * Carries the service error code. No getter is shown.
 */
public class CloudException extends Exception
{
	private int errorCode = 0;
	public CloudException(int errorCode, String msg)
	{
		super(msg);
		this.errorCode = errorCode;
	}
}
