package fr.pelvozo.vitale;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Lecture de la carte Vitale par la bibliothèque native du lecteur (cf JnaVitale).
 */
public class ApiVitale {

	private final Logger logger = Logger.getLogger(ApiVitale.class);

	public static final int BUFFER_SIZE = 100 * 1024;

	// nom du lecteur de carte ; null : le lecteur par défaut
	private final String lecteur;

	private JnaVitale jnaVitale;

	/**
	 * @param dossierBibliotheque dossier de la bibliothèque native du lecteur ;
	 *            null : les chemins habituels (jna.library.path, ...)
	 * @param lecteur nom du lecteur de carte ; null : le lecteur par défaut
	 */
	public ApiVitale(String dossierBibliotheque, String lecteur) {
		if (dossierBibliotheque != null) {
			NativeLibrary.addSearchPath(JnaVitale.LIBRARY_NAME, dossierBibliotheque);
		}
		this.lecteur = lecteur;
	}

	private JnaVitale getLib() {

		if (jnaVitale == null)
			jnaVitale = JnaVitale.Util.getInstance();
		return jnaVitale;
	}

	public String lireCarte() {

		if (getLib() == null)
			return "-1:API du lecteur de carte introuvable.";

		byte[] out_pucReponse = new byte[BUFFER_SIZE];
		NativeLongByReference inout_pnLgMaxReponse = new NativeLongByReference(new NativeLong(out_pucReponse.length));

		// Lire la carte
		logger.info("appel de LV_LireCarte() lecteur=" + lecteur);
		int codeRetour = jnaVitale.LV_LireCarte(lecteur, out_pucReponse, inout_pnLgMaxReponse);
		logger.info("codeRetour=" + codeRetour);

		if (codeRetour != JnaVitale.OK)
			return "-1:Lecture de la carte impossible (code " + codeRetour + ").";

		// Lecture de la réponse
		int reponseLength = inout_pnLgMaxReponse.getValue().intValue();
		if (reponseLength < 1)
			return "-1:reponseLength";

		try {
			byte[] subArray = Arrays.copyOfRange(out_pucReponse, 0, reponseLength - 1);
			return new String(subArray, "8859_1");
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException reponse");
			return "-1:UnsupportedEncodingException reponse";
		}
	}

}
