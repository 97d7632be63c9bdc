/*
 * Tests the SZR client that MoaConfig builds once the moaszr section is switched on. `start`
 * copies the configuration file named by the system property and sets every
 * `<active>false</active>` to true. It applies text replacements, writes the result to
 * target/szr_config.xml, points the property there and reloads. The tests check the Stammzahl,
 * bPKs, the identity link and translation against the register file, the fault numbers, and which
 * missing settings stop startup. Because the property is global, `activate` and `deactivate`
 * bracket the class so that later test classes get the original configuration back.
 */
package valrito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import at.gv.bmi.szr.FremdBPKType;
import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.key.KeyValueType;
import valrito.api.MoaException;
import valrito.szr.SZRClient;
import valrito.szr.SZRClientException;

/** The SZR client that MoaConfig builds with moaszr active, against the register stand-in. */
public class SzrTest {

	/**
	 * Built once in `activate` and shared by all tests; the restarts in the startup test leave
	 * this field unchanged.
	 */
	private static SZRClient szr;

	/**
	 * Read when the class loads, before `start` overwrites the property, so `deactivate` can point
	 * it back.
	 */
	private static final String TEST_CONFIG = System.getProperty("valrito.configuration");

	/** Starts again from the test configuration with moaszr active and the replacements made. */
	private static MoaConfig start(String... replacements) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(TEST_CONFIG)), "UTF-8").replace(
				"<active>false</active>", "<active>true</active>");
		// Replacements come in pairs of search text and new text; an odd count makes the last
		// `replacements[i + 1]` throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			// String.replace is literal and changes every occurrence; an empty new text removes
			// the element entirely.
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(Paths.get("target/szr_config.xml"), xml.getBytes("UTF-8"));
		// The file is written before the property points at it, so the MoaConfig built next reads
		// the edited copy.
		System.setProperty("valrito.configuration", "target/szr_config.xml");
		MoaConfig config = new MoaConfig();
		// A MoaException from the startup test can only come from this construction or reload,
		// since `start` calls nothing else that throws it.
		config.reload();
		return config;
	}

	@BeforeClass
	public static void activate() throws Exception {
		szr = start().getSZRClient();
	}

	@AfterClass
	public static void deactivate() throws Exception {
		// The property is restored first, so the reload reads the original file again.
		System.setProperty("valrito.configuration", TEST_CONFIG);
		new MoaConfig().reload();
	}

	/**
	 * Computes the expected bPK independently of the client: SHA-1 over "000123456789+ZU" in
	 * UTF-8, then Base64. The 20-byte digest gives a 28-character string.
	 */
	private static String published(String stammzahl, String domainCode) throws Exception {
		return Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest((stammzahl + "+" + domainCode).getBytes("UTF-8")));
	}

	@Test
	public void stammzahlBpkIdentityLinkAndTranslation() throws Exception {
		// The register file must hold a line Maria;Muster;1970-01-01;000123456789 for this lookup
		// to succeed.
		PersonInfoType maria = szr.createPerson("Maria", "Muster", "1970-01-01");
		assertEquals("000123456789", szr.processGetStammzahl(maria));
		String zu = szr.processGetBPK(maria, "urn:publicid:gv.at:cdid+ZU");
		assertEquals(published("000123456789", "ZU"), zu);
		assertEquals(published("000123456789", "OW"), szr.processGetOrganwalterBPK(maria));
		KeyValueType key = new KeyValueType();
		assertEquals("000123456789", szr.processGetIdentityLink(maria, new KeyValueType[] { key }).getStammzahl());
		// `zu` must be Maria's own ZU bPK, or the register refuses with F409; the one result must
		// carry the SA domain and the SA bPK.
		FremdBPKType sa = szr.processTranslateBPK(maria, zu, "urn:publicid:gv.at:cdid+ZU", "urn:publicid:gv.at:cdid+SA", "BMI-ZU", "delivery");
		assertEquals("urn:publicid:gv.at:cdid+SA", sa.getBereichsKennung());
		assertEquals(published("000123456789", "SA"), sa.getFremdBPK());
	}

	@Test
	public void unknownPersonOrWrongBpkGivesTheFaultNumber() throws Exception {
		try {
			szr.processGetStammzahl(szr.createPerson("Nobody", "Known", "1900-01-01"));
			fail();
		} catch (SZRClientException e) {
			// The register's fault code F404 reaches the caller as the number 404, without the
			// letter.
			assertEquals(404, e.getSZRErrorCode());
		}
		try {
			// "wrong" does not match Maria's ZU bPK, so the check at the start of the translation
			// fails with F409.
			szr.processTranslateBPK(szr.createPerson("Maria", "Muster", "1970-01-01"), "wrong",
					"urn:publicid:gv.at:cdid+ZU", "urn:publicid:gv.at:cdid+SA", "BMI-ZU", "delivery");
			fail();
		} catch (SZRClientException e) {
			assertEquals(409, e.getSZRErrorCode());
		}
	}

	@Test
	public void startRefusedWithoutEndpointPvpHeaderFileOrVkz() throws Exception {
		// Each row gives the text to find, its replacement (empty removes it) and the expected
		// message. The third row keeps the element but names a file that is not there.
		String[][] cases = {
			{ "<endpoint>file:stubs/szr/register.txt</endpoint>", "", "Endpoint address of Stammzahlenregister not defined." },
			{ "<pvpHeaderFile>stubs/szr/pvp-header.xml</pvpHeaderFile>", "", "PVP Header file declaration is missing in config." },
			{ "stubs/szr/pvp-header.xml", "stubs/szr/missing.xml", "PVP Header file does not exist." },
			{ "<vkz>BMI-ZU</vkz>", "", "No Verfahrenskennzeichen for Stammzahlenregister query defined." },
		};
		try {
			for (String[] c : cases) {
				try {
					start(c[0], c[1]);
					fail(c[2]);
				} catch (MoaException e) {
					assertEquals(c[2], e.getMessage());
				}
			}
		} finally {
			// A failed start leaves the property pointing at a broken file; this final start from
			// the unedited text brings back a working one.
			assertNotNull(start().getSZRClient());
		}
	}
}
