package valrito.szr;

import at.gv.bmi.szr.FremdBPKRequestType;
import at.gv.bmi.szr.FremdBPKType;
import at.gv.bmi.szr.IdentityLinkType;
import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.SZR;
import at.gv.bmi.szr.SZRServiceLocator;
import at.gv.bmi.szr.SZRSoapBindingStub;
import at.gv.bmi.szr.client.PVPHeader;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

/**
 * Wraps the Axis SZR stub. Each call turns a RemoteException into SZRClientException, with a
 * numeric SZR code when the fault is an AxisFault.
 */
public class SZRClient 
{
	private SZR stub;
	private SZRServiceLocator locator;
	/**
	 * Applied when the caller passes -1 as pvpVersion.
	 */
	private final float PVP_STANDARD_VERSION = 1.8f;
	private final String IDENTIFIER_ORGANWALTER = "OW";
	private static Logger logger = Logger.getLogger(SZRClient.class);

	/**
	 * Only ServiceException is wrapped. A null pvpFilePath makes new File throw
	 * NullPointerException first.
	 */
	public SZRClient(URL url, String pvpFilePath, float pvpVersion) throws SZRClientException
	{
		File pvpFile = new File(pvpFilePath);
		try {
			initConnection(url, pvpFile, pvpVersion);
		} catch (ServiceException e) {
			throw new SZRClientException("Can't initialize the connection. " + e.getMessage());			
		}
	}
	
	
	/**
	 * Any Throwable while building or attaching the PVP header is logged and swallowed, so the
	 * stub is kept without a header. This includes a ClassCastException if the stub is not an
	 * SZRSoapBindingStub.
	 */
	public void initConnection(URL url, File pvpFile, float pvpVersion) throws ServiceException {
		locator = new SZRServiceLocator();
		stub = locator.getSZR(url);
		if(pvpFile != null)
		{
			// An exact float comparison works here because -1 is exactly representable.
			if(pvpVersion == -1)
				pvpVersion = PVP_STANDARD_VERSION;
			try{
				PVPHeader pvpHeader = new PVPHeader(pvpVersion, pvpFile);
				((SZRSoapBindingStub)stub).setPVPHeader(pvpHeader);
			} catch(Throwable e)
			{
				logger.warn("Fehler beim initialisieren der SZR Verbindung: ", e);
			}
		}		
	}	
		
	/**
	 * Kommuniziert mit dem SZR Service um eine Stammzahl zu erhalten.
	 * @param personInfoType {@link PersonInfoType}
	 * @return Als String die Stammzahl
	 * @throws SZRClientException Wenn bei der Kommunikation mit dem SZR ein Fehler aufgetreten ist.
	 */
	
	public String processGetStammzahl(PersonInfoType personInfoType) throws SZRClientException
	{	 	
		try {
			return stub.getStammzahl(personInfoType);
		} catch (RemoteException e) {
			if(e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				// The first character of the fault code's local part is dropped and the rest
				// parsed; for example, "X123" gives 123. A non-numeric remainder leaves the code
				// at -1.
				String codeString = af.getFaultCode().getLocalPart();
				int error = -1;
				try {
					error = Integer.parseInt(codeString.substring(1));
				} catch (NumberFormatException err) {}
				throw new SZRClientException(af.getFaultString(), error);
			}
			throw new SZRClientException(e.getMessage());
		}
		
	}
	
	/**
	 * Kommuniziert mit dem SZR Service um ein OWBPK zu erhalten.
	 * @param personInfoType {@link PersonInfoType}
	 * @return Als String die OWBPK
	 * @throws SZRClientException Wenn bei der Kommunikation mit dem SZR ein Fehler aufgetreten ist.
	 */

	public String processGetOrganwalterBPK(PersonInfoType personInfoType) throws SZRClientException
	{	 	
		// The target domain is fixed to the Organwalter domain; the bPK lookup itself is
		// delegated.
		return processGetBPK(personInfoType, "urn:publicid:gv.at:cdid+OW");
	}
	
	/**
	 * Kommuniziert mit dem SZR Service um ein Bereichsspezifisches Personenkennzeichen zu erhalten.
	 * @param personInfoType {@link PersonInfoType}
	 * @param bereich Bereich für den das bPK (oWBKP) benötigt wird als String
	 * @return Als String die BPK
	 * @throws SZRClientException Wenn bei der Kommunikation mit dem SZR ein Fehler aufgetreten ist.
	 */
	
	public String processGetBPK(PersonInfoType personInfoType, String bereich) throws SZRClientException
	{	 	

		try {
			return stub.getBPK(personInfoType, bereich);
		} catch (RemoteException e) {
			// Only this method prints the stack trace to stderr before mapping the fault.
			e.printStackTrace();
			if(e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				String codeString = af.getFaultCode().getLocalPart();
				int error = -1;
				try {
					error = Integer.parseInt(codeString.substring(1));
				} catch (NumberFormatException err) {}
				throw new SZRClientException(af.getFaultString(), error);
			}
			throw new SZRClientException(e.getMessage());
		}
		
	}
	
	/**
	 * Kommuniziert mit dem SZR Service um einen {@link IdentityLinkType} (Personenbindung) zu erhalten
	 * @param personInfoType {@link PersonInfoType}
	 * @param keys Required keys
	 * @return IdentityLinkType
	 * @throws SZRClientException Wenn bei der Kommunikation mit dem SZR ein Fehler aufgetreten ist.
	 */

	public IdentityLinkType processGetIdentityLink(PersonInfoType personInfoType, KeyValueType[] keys) throws SZRClientException
	{
		try {
			return stub.getIdentityLink(personInfoType, keys);
		} catch (RemoteException e) {
			if(e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				String codeString = af.getFaultCode().getLocalPart();
				int error = -1;
				try {
					error = Integer.parseInt(codeString.substring(1));
				} catch (NumberFormatException err) {}
				throw new SZRClientException(af.getFaultString(), error);
			}			
			throw new SZRClientException(e.getMessage());
		}
	}
	
	/**
	 * Kommuniziert mit dem SZR Service um ein bPK umzuwandeln und in einen anderen Bereich zu übertragen.
	 * @param personInfoType {@link PersonInfoType}
	 * @param bPK Gibt das umzuwandelnde bPK an
	 * @param inputTarget Gibt den Anwendungsbereich des zu tranformierenden bPK an
	 * @param outputTarget Der Anwendungsbereich für welchen das neue bPK genutzt werden soll
	 * @param vkz Properitäres Datenfeld laut BMI Definitionen
	 * @param reason Properitäres Datenfeld laut BMI Definitionen
	 * @return Ein Result Type mit einem neuen bPK
	 * @throws SZRClientException Wenn bei der Kommunikation mit dem SZR ein Fehler aufgetreten ist.
	 */

	public FremdBPKType processTranslateBPK(PersonInfoType personInfoType, String bPK, String inputTarget, String outputTarget, String vkz, String reason) throws SZRClientException
	{
		FremdBPKRequestType fremdType = new FremdBPKRequestType();
		fremdType.setBereichsKennung(outputTarget);
		fremdType.setVKZ(vkz);
		// Exactly one target is requested, so only the first result is returned. An empty result
		// array throws ArrayIndexOutOfBoundsException, which is not mapped.
		FremdBPKRequestType[] target = {fremdType};
		
		try {
			 FremdBPKType[] result = stub.transformBPK(personInfoType, bPK, inputTarget, reason, target);
			 return result[0];
		} catch (RemoteException e) {
			if(e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				String codeString = af.getFaultCode().getLocalPart();
				int error = -1;
				try {
					error = Integer.parseInt(codeString.substring(1));
				} catch (NumberFormatException err) {}
				throw new SZRClientException(af.getFaultString(), error);
			}	
			throw new SZRClientException(e.getMessage());
		} 
	}
	
	/**
	 * Erstellt ein PersonInfoType für die Übermittlung im SOAP Request an den SZR Service
	 * @param givenName Vorname der Person
	 * @param familyName Nachname der Person
	 * @param birthDay Geburtdatum des Nutzers
	 * @return PersonInfoType für die Übermittlung im SOAP Request an den SZR Service
	 */

	public PersonInfoType createPerson(String givenName, String familyName, String birthDay) throws SZRClientException
	{
		PersonNameType name = new PersonNameType();
		name.setGivenName(givenName);
		name.setFamilyName(familyName);
		
		PhysicalPersonType person = new PhysicalPersonType();
		person.setDateOfBirth(birthDay);
		person.setName(name);
		
		PersonInfoType personInfo = new PersonInfoType();
		personInfo.setPerson(person);
		
		return personInfo;
	}
}
