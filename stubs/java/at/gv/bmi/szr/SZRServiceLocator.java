/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: gives the register at a URL.
 */
package at.gv.bmi.szr;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class SZRServiceLocator {

	public SZR getSZR(URL url) throws ServiceException {
		return new SZRSoapBindingStub(url);
	}
}
