/*
 * Declares the JNA binding for the native WI_Executer function, plus a holder that loads the
 * library once and shares it. A load failure is logged and yields null, so callers must check for
 * it.
 */
package fr.pelvozo.intellio;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.logging.Logger;

public interface JnaWebIntellio extends Library {

	public static final int OK = 1;
	public static final int KO = 0;
	public static final int NOT_INSTALLED = -1;

	// Signature de la méthode native WI_Executer().
	public int WI_Executer(
			byte[/* 100*1024 */] in_pucRequete,
			byte[/* 100*1024 */] out_pucReponse,
			NativeLongByReference inout_pnLgMaxReponse);

	public static class Util {

		private static final Logger logger = Logger.getLogger(Util.class.getName());

		/**
		 * Stays null after a failed load, so the next getInstance tries again.
		 */
		private static JnaWebIntellio instance = null;

		public static JnaWebIntellio getInstance() {
			if (instance == null) {

				try {
					instance = Native.loadLibrary("WebIntellio2", JnaWebIntellio.class);
				} catch (UnsatisfiedLinkError e) {
					logger.warning("La bibliothèque 'WebIntellio2' est introuvable.");
				}
			}
			return instance;
		}
	}
}
