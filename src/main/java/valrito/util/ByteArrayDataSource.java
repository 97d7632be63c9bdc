package valrito.util;

/**
 * A DataSource over a byte array, with a content type and a name.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource {

	public ByteArrayDataSource(byte[] data, String type, String name) {
		super(data, type);
		// The name getName returns, such as scan.pdf in TestEnv.post.
		setName(name);
	}
}
