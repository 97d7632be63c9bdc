/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: the register's calls.
 */
package at.gv.bmi.szr;

import java.rmi.RemoteException;

import at.gv.bmi.szr.key.KeyValueType;

public interface SZR {

	String getStammzahl(PersonInfoType person) throws RemoteException;

	String getBPK(PersonInfoType person, String domain) throws RemoteException;

	IdentityLinkType getIdentityLink(PersonInfoType person, KeyValueType[] keys) throws RemoteException;

	FremdBPKType[] transformBPK(PersonInfoType person, String bPK, String inputDomain, String reason,
			FremdBPKRequestType[] targets) throws RemoteException;
}
