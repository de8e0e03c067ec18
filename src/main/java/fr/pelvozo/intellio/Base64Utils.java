package fr.pelvozo.intellio;

import java.util.Base64;

public class Base64Utils {

	/**
	 * Décode une chaîne Base64 (la requête WebIntellio compressée en gzip).
	 */
	public static byte[] fromBase64(String base64) {
		return Base64.getDecoder().decode(base64);
	}

}
