/*
 * Holds the recipient of a request: a physical person with given name, family name, prefix and
 * date of birth, or a corporate body with full name and organisation, told apart by
 * physicalPerson. Its telephones, e-mail addresses, postal addresses and identifications sit in
 * four raw sets that start empty, so a getter returns null only after a setter was passed null.
 * The add methods put the element into its set and leave the element's rcpt reference untouched.
 */
package valrito.modell;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The recipient of a request, a physical person or a corporate body, with its addresses.
 */
public class Rcpt {

	private long id;
	private boolean physicalPerson;
	private String givenname;
	private String familyname;
	private String prefix;
	private boolean primary;
	private Date dateofbirth;
	private String fullname;
	private String organisation;
	private String zusebpk;
	/**
	 * Each set is a HashSet, and the element classes define no equals or hashCode. Two objects
	 * with the same content both stay in the set, while one object added twice is kept once.
	 */
	private Set telephone = new HashSet();
	private Set internetaddress = new HashSet();
	private Set postaladdress = new HashSet();
	private Set identification = new HashSet();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean getPhysicalPerson() {
		return physicalPerson;
	}

	public void setPhysicalPerson(boolean physicalPerson) {
		this.physicalPerson = physicalPerson;
	}

	public String getGivenname() {
		return givenname;
	}

	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}

	public String getFamilyname() {
		return familyname;
	}

	public void setFamilyname(String familyname) {
		this.familyname = familyname;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public boolean getPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public Date getDateofbirth() {
		return dateofbirth;
	}

	public void setDateofbirth(Date dateofbirth) {
		this.dateofbirth = dateofbirth;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getOrganisation() {
		return organisation;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getZusebpk() {
		return zusebpk;
	}

	public void setZusebpk(String zusebpk) {
		this.zusebpk = zusebpk;
	}

	public Set getTelephone() {
		return telephone;
	}

	/**
	 * Stores the caller's set itself, so later add calls write into that same instance.
	 */
	public void setTelephone(Set telephone) {
		this.telephone = telephone;
	}

	public Set getInternetaddress() {
		return internetaddress;
	}

	public void setInternetaddress(Set internetaddress) {
		this.internetaddress = internetaddress;
	}

	public Set getPostaladdress() {
		return postaladdress;
	}

	public void setPostaladdress(Set postaladdress) {
		this.postaladdress = postaladdress;
	}

	public Set getIdentification() {
		return identification;
	}

	public void setIdentification(Set identification) {
		this.identification = identification;
	}

	public void addTelephone(Telephone telephone) {
		this.telephone.add(telephone);
	}

	public void addInternetaddress(Internetaddress internetaddress) {
		this.internetaddress.add(internetaddress);
	}

	public void addPostaladdress(Postaladdress postaladdress) {
		this.postaladdress.add(postaladdress);
	}

	public void addIdentification(Identification identification) {
		this.identification.add(identification);
	}
}
