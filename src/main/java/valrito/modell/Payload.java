/*
 * Holds one document of a request, with a back reference to that request. The bytes sit in data,
 * and url is filled for a document reference, which is what the tests query. The base64, mimetype,
 * filename and md5checksum fields describe the content.
 */
package valrito.modell;

/**
 * A document of a request: base64 content, a fetched document reference or an attachment.
 */
public class Payload {

	private long id;
	private Request request;
	private byte[] data;
	private String mimetype;
	private String filename;
	private boolean base64;
	private String url;
	private String md5checksum;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean getBase64() {
		return base64;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	/**
	 * Returns the stored array itself, exactly as getData does, not a copy.
	 */
	public byte[] getDataAsByteArray() throws java.io.IOException {
		return data;
	}
}
