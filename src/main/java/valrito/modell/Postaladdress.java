/*
 * Holds one postal address of a recipient, split into country code, postal code, municipality,
 * street name, building, unit and door. Each part is a plain string, with no checks. The delivery
 * tests count rows of this class and expect none after a refused request.
 */
package valrito.modell;

/**
 * A postal address of a recipient.
 */
public class Postaladdress {

	private long id;
	/**
	 * addPostaladdress on Rcpt only adds to its set and never sets this field, so both sides must
	 * be linked separately.
	 */
	private Rcpt rcpt;
	private String countrycode;
	private String postalcode;
	private String municipality;
	private String streetname;
	private String building;
	private String unit;
	private String door;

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

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getPostalcode() {
		return postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

	public String getMunicipality() {
		return municipality;
	}

	public void setMunicipality(String municipality) {
		this.municipality = municipality;
	}

	public String getStreetname() {
		return streetname;
	}

	public void setStreetname(String streetname) {
		this.streetname = streetname;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDoor() {
		return door;
	}

	public void setDoor(String door) {
		this.door = door;
	}
}
