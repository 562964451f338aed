package app.selberix;

/**
 * Carries the service error code.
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
