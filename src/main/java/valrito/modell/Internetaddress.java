/*
 * Holds one e-mail address text with its own id and a back reference to its recipient, which keeps
 * it in its internetaddress set.
 */
package valrito.modell;

/**
 * An e-mail address of a recipient.
 */
public class Internetaddress {

	private long id;
	private Rcpt rcpt;
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Rcpt getRcpt() {
		return rcpt;
	}

	public void setRcpt(Rcpt rcpt) {
		this.rcpt = rcpt;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
