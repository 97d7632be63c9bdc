/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: a person's name.
 */
package at.gv.bmi.szr.person;

public class PersonNameType {

	private String givenName;
	private String familyName;

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
}
