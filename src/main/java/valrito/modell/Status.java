package valrito.modell;

/**
 * A processing state of a request (ids 0 to 4, filled by MoaConfig).
 */
public class Status {

	/**
	 * In id order the names read Incoming, Signed, Encrypted, Sent, Done.
	 */
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
