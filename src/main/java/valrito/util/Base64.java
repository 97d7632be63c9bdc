package valrito.util;

/**
 * Base64 coding, handed on to the JDK.
 */
public class Base64 {

	/** Decodes base64 text; line breaks and other white space are skipped. */
	public static byte[] decode(String s) {
		// The MIME decoder also skips every other character outside the base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encodeBytes(byte[] source) {
		// The output is one line with no breaks.
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
