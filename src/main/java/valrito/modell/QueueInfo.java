package valrito.modell;

import java.util.Date;

/**
 * The heartbeat of one node's queue: its QueueID, ping URL and last timestamp.
 */
public class QueueInfo {

	private long id;
	/**
	 * The node's ping URL, which MoaStart.doGet answers with "pong".
	 */
	private String url;
	/**
	 * The time of the node's last heartbeat.
	 */
	private Date ts;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getTs() {
		return ts;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}
}
