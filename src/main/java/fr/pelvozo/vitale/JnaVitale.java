package fr.pelvozo.vitale;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.NativeLongByReference;

import org.apache.log4j.Logger;

/**
 * Accès par JNA à la bibliothèque native du lecteur de carte Vitale.
 */
public interface JnaVitale extends Library {

	public static final String LIBRARY_NAME = "LecteurVitale";

	public static final int OK = 1;

	// Signature de la méthode native LV_LireCarte() :
	// lit la carte insérée dans le lecteur nommé (NULL : le lecteur par défaut)
	// et renvoie ses données en XML, suivies d'un zéro terminal.
	// En retour, inout_pnLgMaxReponse donne la longueur lue, zéro terminal compris.
	public int LV_LireCarte(
			String in_pszLecteur,
			byte[/* 100*1024 */] out_pucReponse,
			NativeLongByReference inout_pnLgMaxReponse);

	public static class Util {

		private static final Logger logger = Logger.getLogger(Util.class);

		private static JnaVitale instance = null;

		public static JnaVitale getInstance() {
			if (instance == null) {

				try {
					instance = Native.load(LIBRARY_NAME, JnaVitale.class);
				} catch (UnsatisfiedLinkError e) {
					logger.warn("La bibliothèque '" + LIBRARY_NAME + "' est introuvable.");
				}
			}
			return instance;
		}
	}
}
