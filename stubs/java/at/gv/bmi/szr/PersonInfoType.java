/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: the person a call asks about.
 */
package at.gv.bmi.szr;

public class PersonInfoType {

	private at.gv.bmi.szr.person.PhysicalPersonType person;

	public at.gv.bmi.szr.person.PhysicalPersonType getPerson() {
		return person;
	}

	public void setPerson(at.gv.bmi.szr.person.PhysicalPersonType person) {
		this.person = person;
	}
}
