/*
 * Supplies the fixed log ID "default" for IAIK PKI transactions.
 */
package valrito.ssl;

import iaik.logging.TransactionId;

public class TransactionIdImpl implements TransactionId {

	public String getLogID() {
		return "default";
	}

}
