/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: a public key to bind into an identity link.
 */
package at.gv.bmi.szr.key;

public class KeyValueType {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
