/*
 * Queries and selects printers through the javax.print service lookup. It keeps a current print
 * service, set to the system default at construction, and an optional current tray; both can be
 * changed through setters and are used by the test prints. The listing methods turn installed
 * services into Printer objects carrying tray names. The static lookups find a tray on a service
 * by position, numeric value or name, and return null when nothing matches or the service is null.
 * Tray names come from toString, the same text the name lookup compares.
 */
package fr.pelvozo.print;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;

import org.apache.log4j.Logger;

public class PrintingService {

	private final Logger logger = Logger.getLogger(PrintingService.class);

	/**
	 * Current printer; null when the system had no default printer at construction.
	 */
	private PrintService actualPrintService = null;
	private MediaTray actualMediaTray = null;

	public PrintingService() {
		// Chargement de l'imprimante par défaut
		actualPrintService = PrintServiceLookup.lookupDefaultPrintService();
	}

	/**
	 * Returns the text null, not a null reference, when no printer is selected, so callers can log
	 * or display it directly.
	 */
	public String getActualPrinterName() {
		if (actualPrintService == null)
			return "null";
		return actualPrintService.getName();
	}

	/**
	 * Looks the default up again on each call, so it can differ from the current printer chosen at
	 * construction or set later.
	 */
	public String getDefaultPrinterName() {

		String defaultPrinterName = "null";
		PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
		if (printService != null)
			return printService.getName();
		return defaultPrinterName;
	}

	/**
	 * Writes to the log only. It lists the default service and each service's name and accepting
	 * state, then each service's document flavors and supported media values. Any exception in the
	 * second pass is logged and ends the listing.
	 */
	public void listLocalPrintersDump() {

		logger.info("Dump de la configuration des imprimantes :");

		PrintService defServ = PrintServiceLookup.lookupDefaultPrintService();
		logger.info("Default PrintService: " + defServ);
		PrintService[] serv = PrintServiceLookup.lookupPrintServices(null, null);
		if (serv.length == 0) {
			logger.info("no PrintService  found");
		} else {
			logger.info("number of Services " + serv.length);
		}
		for (int i = 0; i < serv.length; i++) {
			PrintServiceAttributeSet psa = serv[i].getAttributes();
			logger.info("printer name " + (i + 1) + " " + psa.get(PrinterName.class));
			logger.info("accepting " + psa.get(PrinterIsAcceptingJobs.class));
		}

		logger.info("Liste des imprimantes déclarées en local :");

		try {

			PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

			for (int i = 0; i < services.length; i++) {
				logger.info(services[i].getName());

				DocFlavor[] dfs = services[i].getSupportedDocFlavors();
				for (int j = 0; j < dfs.length; j++) {
					DocFlavor df = dfs[j];
					String mime = df.getMimeType();
					if (!services[i].isDocFlavorSupported(df))
						logger.error(" - " + mime + " no support");
					else
						logger.info(" - " + mime + " support OK");
				}

				logger.info("Attributs disponibles supportés");
				Media med[] = (Media[]) services[i].getSupportedAttributeValues(Media.class, null, null);
				for (int k = 0; k < med.length; k++)
					logger.info("Attribute: " + med[k].getClass()
							+ " - Value: " + med[k].getValue());

			}

		} catch (Exception e) {
			logger.error("Erreur: " + e.getMessage());
		}
	}

	/**
	 * Lister les imprimantes
	 */
	public java.util.List<PrintService> listPrintServices() {
		// Stays null if the lookup throws, which listPrinters turns into an empty list.
		java.util.List<PrintService> listPrintServices = null;

		try {
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
			listPrintServices = new ArrayList<PrintService>(Arrays.asList(printServices));
		} catch (Exception e) {
			logger.error("Erreur: " + e.getMessage());
		}
		return listPrintServices;
	}

	/**
	 * Lister les imprimantes
	 */
	public java.util.List<Printer> listPrinters() {
		java.util.List<PrintService> printServices = listPrintServices();
		java.util.List<Printer> printers = new ArrayList<Printer>();
		if (printServices == null)
			return printers;

		for (PrintService printService : printServices) {
			Printer printer = new Printer();
			printer.setName(printService.getName());
			// These tray names are the same strings getMediaTrayByName compares, so one of them
			// can be passed back to select a tray.
			printer.setMedias(listMediaTray(printService));
			printers.add(printer);
		}
		return printers;
	}

	public java.util.List<String> listMediaTray(PrintService printService) {
		java.util.List<String> trays = new ArrayList<String>();
		// Supported media mix trays with other kinds such as paper sizes; only MediaTray instances
		// are kept.
		Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
		for (int k = 0; k < med.length; k++) {
			if (med[k] instanceof MediaTray) {
				trays.add(med[k].toString());
			}
		}
		return trays;
	}

	/**
	 * getMediaTrayByIndex
	 */
	public MediaTray getMediaTrayByIndex(int index) {
		// Uses the current printer; returns null when none is selected.
		return getMediaTrayByIndex(getActualPrintService(), index);
	}

	public static MediaTray getMediaTrayByIndex(PrintService printService, int index) {

		MediaTray mediaTray = null;
		if (printService == null)
			return mediaTray;

		Media med[] = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
		// The index counts trays only. With supported media [iso-a4, top, manual], where iso-a4 is
		// a size name, index 0 gives top and index 1 gives manual. An index past the last tray
		// gives null.
		int cpt = 0;
		for (int k = 0; k < med.length; k++) {
			if (med[k] instanceof MediaTray) {
				if (cpt == index) {
					mediaTray = (MediaTray) med[k];
					break;
				}
				cpt++;
			}
		}
		return mediaTray;
	}

	/**
	 * getMediaTrayByValue
	 */
	public static MediaTray getMediaTrayByValue(PrintService printService, int value) {

		MediaTray mediaTray = null;
		if (printService == null)
			return mediaTray;

		Media med[] = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
		for (int k = 0; k < med.length; k++) {
			// Compares the tray's integer enumeration value, not its position among the media.
			if (med[k] instanceof MediaTray && med[k].getValue() == value) {
				mediaTray = (MediaTray) med[k];
				break;
			}
		}
		return mediaTray;
	}

	/**
	 * getMediaTrayByName
	 */
	public static MediaTray getMediaTrayByName(PrintService printService, String name) {

		MediaTray mediaTray = null;
		if (printService == null)
			return mediaTray;

		Media med[] = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
		for (int k = 0; k < med.length; k++) {
			// The first tray whose name equals the argument, ignoring case, wins; a null name
			// matches nothing.
			if (med[k] instanceof MediaTray && med[k].toString().equalsIgnoreCase(name)) {
				mediaTray = (MediaTray) med[k];
				break;
			}
		}
		return mediaTray;
	}

	// Impression du fichier postscript wheel.eps
	public void printTestPostscriptDocument() {

		logger.info("Test d'impression de fichier postscript :");

		// Reads wheel.eps from the working directory. A missing file, or no current printer, ends
		// in the logged error below rather than an exception to the caller.
		File f = new File("wheel.eps");
		try (FileInputStream in = new FileInputStream(f)) {

			PrintService ps = getActualPrintService();

			Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.POSTSCRIPT, null);

			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			attr.add(new Copies(1));
			attr.add(new JobName("wheel.eps", null));

			// The current tray is added only when one was set; otherwise no tray attribute goes
			// with the job.
			if (getActualMediaTray() != null)
				attr.add(getActualMediaTray());

			DocPrintJob pj = ps.createPrintJob();
			pj.print(doc, attr);

		} catch (Exception e) {
			logger.error("Erreur: " + e.getMessage());
		}
	}

	// Impression du fichier PNG test.png
	public void printTestPngDocument() {

		logger.info("Test d'impression de fichier PNG :");

		File f = new File("test.png");
		// Same steps as the PostScript test, but test.png is sent with the PNG flavor and its file
		// name as job name.
		try (FileInputStream in = new FileInputStream(f)) {

			PrintService ps = getActualPrintService();

			Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.PNG, null);

			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			attr.add(new Copies(1));
			attr.add(new JobName(f.getName(), null));

			if (getActualMediaTray() != null)
				attr.add(getActualMediaTray());

			DocPrintJob pj = ps.createPrintJob();
			pj.print(doc, attr);

		} catch (Exception e) {
			logger.error("Erreur: " + e.getMessage());
		}
	}

	public PrintService getActualPrintService() {
		return actualPrintService;
	}

	public void setActualPrintService(PrintService actualPrintService) {
		this.actualPrintService = actualPrintService;
	}

	public MediaTray getActualMediaTray() {
		return actualMediaTray;
	}

	public void setActualMediaTray(MediaTray actualMediaTray) {
		this.actualMediaTray = actualMediaTray;
	}

}
