package valrito.modell;

/**
 * An identification (value and type, such as a bPK) of a recipient.
 */
public class Identification {

	private long id;
	/**
	 * Rcpt.addIdentification does not set this back reference, so the caller sets both sides.
	 */
	private Rcpt rcpt;
	private String value;
	private String idType;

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

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}
}
