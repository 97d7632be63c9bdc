/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: a physical person.
 */
package at.gv.bmi.szr.person;

public class PhysicalPersonType {

	private PersonNameType name;
	private String dateOfBirth;

	public PersonNameType getName() {
		return name;
	}

	public void setName(PersonNameType name) {
		this.name = name;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
}
