package valrito.api;

/**
 * Error of the back end, carrying a numeric code: 2xxxx from the signature server, 3000 to 3005
 * for refused requests, 4005, and 5000 for unclassified errors.
 */
public class MoaException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public MoaException(String message) {
		// A message with no code counts as a refused request, 3000.
		this(3000, message);
	}

	public MoaException(int code, String message) {
		super(message);
		this.code = code;
	}

	public MoaException(Throwable cause) {
		super(cause);
		// A wrapped cause is unclassified and gets code 5000.
		this.code = 5000;
	}

	public int getCode() {
		return code;
	}
}
