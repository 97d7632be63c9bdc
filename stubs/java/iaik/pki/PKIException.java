/*
 * Stand-in for IAIK's PKI library, which no registry serves: a failure of the PKI module.
 */
package iaik.pki;

public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}
}
