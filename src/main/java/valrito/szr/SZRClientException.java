/*
 * Checked exception for SZR client failures that can carry a numeric SZR error code.
 */
package valrito.szr;

public class SZRClientException extends Exception
{

	private static final long serialVersionUID = -4896866959842707019L;
	
	/**
	 * Remains 0 unless the (String, int) constructor sets it. SZRClient passes -1 there when the
	 * fault code after its first character isn't numeric.
	 */
	private int error;
	
	public SZRClientException()
	{
		super();
	}
	
	public SZRClientException(String message, int code)
	{		
		super(message);
		error = code;
	}	
	
	public int getSZRErrorCode() {
		return error;
	}
	
	public SZRClientException(String message)
	{
		super(message);
	}
	
	public SZRClientException(Throwable cause)
	{
		super(cause);
	}
	
	public SZRClientException(String message, Throwable cause)
	{
		super(message,cause);
	}

}
