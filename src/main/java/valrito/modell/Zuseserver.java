package valrito.modell;

/**
 * The delivery server named in a request, with the recipient's delivery bPK and its certificate.
 */
public class Zuseserver {

	private long id;
	private String bpk;
	private String url;
	private byte[] cert;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBpk() {
		return bpk;
	}

	public void setBpk(String bpk) {
		this.bpk = bpk;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	/**
	 * Returns the same array as getCert, not a copy. The declared IOException is never thrown
	 * here.
	 */
	public byte[] getCertAsByteArray() throws java.io.IOException {
		return cert;
	}
}
