/*
 * Manual check that builds the tray icon and action, then sends two local PDF files through the
 * print action with null printer, tray and session id.
 */
package fr.pelvozo;

import java.io.IOException;

public class PrintTest {

	public static void main(String[] args) throws IOException {

		String version = "version test";

		MyTrayIcon myTrayIcon = new MyTrayIcon(version);
		MyAction myAction = new MyActionImpl(myTrayIcon, version);
		myAction.onPrint("file:src/test/A4-grille-5mm.pdf", null, null, null);
		myAction.onPrint("file:src/test/A4-paysage.pdf", null, null, null);

	}

}
