package app.selberix;

/**
 * Raised when data for an upload cannot be prepared, such as a missing digest.
 */
public class AuthException extends CloudException
{
	public AuthException(String msg)
	{
		// Always passes code 0, so only the type and the message set this failure apart.
		super(0, msg);
	}
}
