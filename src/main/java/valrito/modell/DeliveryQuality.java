package valrito.modell;

/**
 * A delivery quality, RSa or nonRSa (ids 0 and 1, filled by MoaConfig).
 */
public class DeliveryQuality {

	/**
	 * In id order the names read RSa, then nonRSa.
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
