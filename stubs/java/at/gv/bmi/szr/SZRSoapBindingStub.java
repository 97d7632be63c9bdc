/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: answers from a register whose
 * URL (a file on this machine) holds one person a line: given name, family name, date of birth
 * and Stammzahl, separated by ';'. A bPK is Base64 of SHA-1 over the Stammzahl, '+' and the
 * domain's code. Faults carry a code of a letter and a number.
 */
package at.gv.bmi.szr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.namespace.QName;

import at.gv.bmi.szr.client.PVPHeader;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.person.PhysicalPersonType;

import org.apache.axis.AxisFault;

public class SZRSoapBindingStub implements SZR {

	private static final String DOMAIN_PREFIX = "urn:publicid:gv.at:cdid+";
	private final URL url;
	private PVPHeader pvpHeader;

	public SZRSoapBindingStub(URL url) {
		this.url = url;
	}

	public void setPVPHeader(PVPHeader pvpHeader) {
		this.pvpHeader = pvpHeader;
	}

	public String getStammzahl(PersonInfoType person) throws RemoteException {
		if (pvpHeader == null) {
			throw fault("F401", "PVP header missing.");
		}
		PhysicalPersonType p = person.getPerson();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] f = line.split(";");
				if (f.length == 4 && f[0].equals(p.getName().getGivenName())
						&& f[1].equals(p.getName().getFamilyName()) && f[2].equals(p.getDateOfBirth())) {
					return f[3];
				}
			}
		} catch (IOException e) {
			throw fault("F500", "Register not readable: " + e.getMessage());
		}
		throw fault("F404", "Person not found.");
	}

	public String getBPK(PersonInfoType person, String domain) throws RemoteException {
		String stammzahl = getStammzahl(person);
		if (domain == null || !domain.startsWith(DOMAIN_PREFIX)) {
			throw fault("F400", "Unknown domain " + domain);
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] digest = sha.digest((stammzahl + "+" + domain.substring(DOMAIN_PREFIX.length())).getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException | IOException e) {
			throw fault("F500", e.getMessage());
		}
	}

	public IdentityLinkType getIdentityLink(PersonInfoType person, KeyValueType[] keys) throws RemoteException {
		IdentityLinkType link = new IdentityLinkType();
		link.setStammzahl(getStammzahl(person));
		link.setPersonInfo(person);
		link.setKeys(keys);
		return link;
	}

	public FremdBPKType[] transformBPK(PersonInfoType person, String bPK, String inputDomain, String reason,
			FremdBPKRequestType[] targets) throws RemoteException {
		if (!getBPK(person, inputDomain).equals(bPK)) {
			throw fault("F409", "bPK does not belong to the person.");
		}
		FremdBPKType[] result = new FremdBPKType[targets.length];
		for (int i = 0; i < targets.length; i++) {
			result[i] = new FremdBPKType();
			result[i].setBereichsKennung(targets[i].getBereichsKennung());
			result[i].setFremdBPK(getBPK(person, targets[i].getBereichsKennung()));
		}
		return result;
	}

	private static AxisFault fault(String code, String text) {
		return new AxisFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", code), text, null, null);
	}
}
