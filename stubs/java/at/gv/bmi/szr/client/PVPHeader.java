/*
 * Stand-in for the client of the SZR (central register of residents), which can't be had here: the PVP header that every call carries, read from its file.
 */
package at.gv.bmi.szr.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PVPHeader {

	private final float version;
	private final String header;

	public PVPHeader(float version, File file) throws IOException {
		this.version = version;
		this.header = new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public String getHeader() {
		return header;
	}
}
