package valrito.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.hibernate.criterion.Criterion;

/**
 * Diverse Hilfsmethoden.
 */
public class MiscUtil {

	/**
	 * Testet, ob eine Collection Elemente enthält
	 * @param collection Die Collection, die geprüft werden soll
	 * @return <code>true</code>, falls die Collection nicht <code>null</code>
	 * ist und mindestens ein Element enthält; andernfalls <code>false</code>
	 */
	public static boolean isNotEmpty(Collection collection) {
		// A null collection counts as empty, so callers need no separate null check.
		return(collection != null && !collection.isEmpty());
	}


	/**
	 * Testet, ob ein Array Elemente enthält
	 * @param objects Das Array, das geprüft werden soll
	 * @return <code>true</code>, falls das Array nicht <code>null</code>
	 * ist und mindestens ein Element enthält; andernfalls <code>false</code>
	 */
	public static boolean isNotEmpty(Object[] objects) {
		return(objects != null && objects.length > 0);
	}


	/**
	 * Methode zum Ausgeben von toString aller Elemente eines Arrays.
	 * @param objects Die Objekte, deren toString-Methode dargestellt werden soll.
	 * @return Eine String-Darstellung, wie sie von der loggerausgabe ben&ouml;tigt wird.
	 * <code>null</code>, falls <code>objects == null</code> ist. 
	 */
	public static String toString(Object[] objects) {
		if(objects != null) {
			String ret = "[";
			for(int i = 0; i < objects.length; i++) {
				// String.valueOf renders null elements as "null"; e.g. {a, null} gives "[a,null]",
				// and an empty array gives "[]".
				ret += String.valueOf(objects[i]);
				if(i != objects.length-1) {
					ret += ",";
				}
			}
			ret += "]";
			return ret;
		}
		return null;
	}


	/**
	 * Packt das &uuml;bergebene Criterion in ein Array aus
	 * Criterions. Dies geschieht durch R&uuml;ckgabe eines
	 * Arrays, das lediglich den Eintrag <code>criterion</code> 
	 * enth&auml;lt. 
	 * @param criterion Das Criterion, das in das Array eingef&uuml;gt
	 * werden soll.
	 * @return Ein Array, das als einzigstes Element <code>criterion</code>
	 * enth&auml;lt.
	 */
	public static Criterion[] criterionToArray(Criterion criterion) {
		// A null criterion yields a one-element array holding null, which isNotEmpty still counts
		// as non-empty.
		return new Criterion [] {criterion};
	}

	
	/**
	 * Schreibt alle Bytes aus einem inputstream in einen outputstream.
	 * @param input Der InputStream, aus dem gelesen werden soll. Dieser kann
	 * ggf. null sein; in diesem Fall wird die Methode sofort wieder beendet.
	 * @param output Der OutputStream, in den die Bytes fliessen sollen.
	 * @throws IOException Wird geworfen, falls bei der Ein- oder Ausgabe
	 * ein Problem auftritt.
	 */
	public static void dumpInputOutputStream(InputStream input, OutputStream output) throws IOException {
		if (input == null) {
			return;
		}
		// Only len bytes of each read are written, so a 2500-byte stream goes out as 1024 + 1024 +
		// 452. Neither stream is flushed or closed here; the caller keeps ownership.
		byte[] buffer = new byte[1024];
		int len;
		while ((len = input.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
	}
}
