/*
 * Holds the XML document of a request along with the settings for presenting it. These are a
 * profile id, the source and resulting MIME types, a file name, an XPath with an index, the
 * pstylesheet with its name, and the sstylesheet. Every field is stored and returned as is. The
 * byte arrays are taken in and handed out without copying, so a caller that changes one changes
 * the stored document.
 */
package valrito.modell;

/**
 * The XML document of a request (the cover sheet or the application's document) with its profile.
 */
public class XmlDocument {

	private long id;
	private String xmlProfileId;
	private String mimetype;
	private String resultingMimetype;
	private String filename;
	private String xpath;
	/**
	 * An int defaults to 0, so an index that was never set reads as 0, not as absent.
	 */
	private int xpathIndex;
	private String pstylesheetName;
	private byte[] pstylesheet;
	private byte[] sstylesheet;
	private byte[] data;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getXmlProfileId() {
		return xmlProfileId;
	}

	public void setXmlProfileId(String xmlProfileId) {
		this.xmlProfileId = xmlProfileId;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getResultingMimetype() {
		return resultingMimetype;
	}

	public void setResultingMimetype(String resultingMimetype) {
		this.resultingMimetype = resultingMimetype;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public int getXpathIndex() {
		return xpathIndex;
	}

	public void setXpathIndex(int xpathIndex) {
		this.xpathIndex = xpathIndex;
	}

	public String getPstylesheetName() {
		return pstylesheetName;
	}

	public void setPstylesheetName(String pstylesheetName) {
		this.pstylesheetName = pstylesheetName;
	}

	public byte[] getPstylesheet() {
		return pstylesheet;
	}

	public void setPstylesheet(byte[] pstylesheet) {
		this.pstylesheet = pstylesheet;
	}

	public byte[] getSstylesheet() {
		return sstylesheet;
	}

	public void setSstylesheet(byte[] sstylesheet) {
		this.sstylesheet = sstylesheet;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
