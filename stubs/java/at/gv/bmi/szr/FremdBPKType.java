/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: a translated bPK.
 */
package at.gv.bmi.szr;

public class FremdBPKType {

	private String bereichsKennung;
	private String fremdBPK;

	public String getBereichsKennung() {
		return bereichsKennung;
	}

	public void setBereichsKennung(String bereichsKennung) {
		this.bereichsKennung = bereichsKennung;
	}

	public String getFremdBPK() {
		return fremdBPK;
	}

	public void setFremdBPK(String fremdBPK) {
		this.fremdBPK = fremdBPK;
	}
}
