/*
 * Holds one delivery request: recipient, delivery server, sender and signature profile ids, the
 * application's delivery id, quality, XML document and payload set. It also holds its queue state:
 * status, timestamps, retry count and queue id. MoaSync stores it, sets queueId before commit and
 * queues its id. That id also forms the answer's MZSDeliveryID, for example MZS42 for id 42.
 */
package valrito.modell;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A delivery request and its state in the queue.
 */
public class Request {

	private long id;
	private Rcpt rcpt;
	private boolean requiresEncryption;
	private Zuseserver zuseserver;
	private String senderProfileId;
	private String signatureProfileId;
	private String appDeliveryId;
	private DeliveryQuality deliveryQuality;
	private Status status;
	private Date ts;
	private Date retryTs;
	private int retryCount;
	/**
	 * MoaSync writes MoaFactory.getQueueId here on store, and -1 when adding to the queue fails.
	 */
	private int queueId;
	private XmlDocument xmlDocument;
	/**
	 * Starts as an empty HashSet. addPayload does not set the payload's request reference, so
	 * Payload.setRequest is needed to link the other side.
	 */
	private Set payload = new HashSet();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Rcpt getRcpt() {
		return rcpt;
	}

	public void setRcpt(Rcpt rcpt) {
		this.rcpt = rcpt;
	}

	public boolean getRequiresEncryption() {
		return requiresEncryption;
	}

	public void setRequiresEncryption(boolean requiresEncryption) {
		this.requiresEncryption = requiresEncryption;
	}

	public Zuseserver getZuseserver() {
		return zuseserver;
	}

	public void setZuseserver(Zuseserver zuseserver) {
		this.zuseserver = zuseserver;
	}

	public String getSenderProfileId() {
		return senderProfileId;
	}

	public void setSenderProfileId(String senderProfileId) {
		this.senderProfileId = senderProfileId;
	}

	public String getSignatureProfileId() {
		return signatureProfileId;
	}

	public void setSignatureProfileId(String signatureProfileId) {
		this.signatureProfileId = signatureProfileId;
	}

	public String getAppDeliveryId() {
		return appDeliveryId;
	}

	public void setAppDeliveryId(String appDeliveryId) {
		this.appDeliveryId = appDeliveryId;
	}

	public DeliveryQuality getDeliveryQuality() {
		return deliveryQuality;
	}

	public void setDeliveryQuality(DeliveryQuality deliveryQuality) {
		this.deliveryQuality = deliveryQuality;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getTs() {
		return ts;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	public Date getRetryTs() {
		return retryTs;
	}

	public void setRetryTs(Date retryTs) {
		this.retryTs = retryTs;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getQueueId() {
		return queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}

	public XmlDocument getXmlDocument() {
		return xmlDocument;
	}

	public void setXmlDocument(XmlDocument xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	public Set getPayload() {
		return payload;
	}

	public void setPayload(Set payload) {
		this.payload = payload;
	}

	public void addPayload(Payload p) {
		payload.add(p);
	}
}
