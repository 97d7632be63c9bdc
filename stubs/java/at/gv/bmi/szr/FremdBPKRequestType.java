/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: a target domain of a bPK translation.
 */
package at.gv.bmi.szr;

public class FremdBPKRequestType {

	private String bereichsKennung;
	private String VKZ;

	public String getBereichsKennung() {
		return bereichsKennung;
	}

	public void setBereichsKennung(String bereichsKennung) {
		this.bereichsKennung = bereichsKennung;
	}

	public String getVKZ() {
		return VKZ;
	}

	public void setVKZ(String VKZ) {
		this.VKZ = VKZ;
	}
}
