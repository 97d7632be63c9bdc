/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: an identity link: person, Stammzahl and bound keys.
 */
package at.gv.bmi.szr;

public class IdentityLinkType {

	private PersonInfoType personInfo;
	private String stammzahl;
	private at.gv.bmi.szr.key.KeyValueType[] keys;

	public PersonInfoType getPersonInfo() {
		return personInfo;
	}

	public void setPersonInfo(PersonInfoType personInfo) {
		this.personInfo = personInfo;
	}

	public String getStammzahl() {
		return stammzahl;
	}

	public void setStammzahl(String stammzahl) {
		this.stammzahl = stammzahl;
	}

	public at.gv.bmi.szr.key.KeyValueType[] getKeys() {
		return keys;
	}

	public void setKeys(at.gv.bmi.szr.key.KeyValueType[] keys) {
		this.keys = keys;
	}
}
