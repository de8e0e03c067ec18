/*
 * Prints a PDF held in memory through the Java 2D printing API. The document given to setDocument
 * is parsed by PDFFile, and every page uses one borderless A4 page format whose orientation
 * follows the first page. The job goes to the named printer or else the default one, optionally
 * with a paper tray. printJob must be called after setDocument; each failure is logged and ends
 * the call without throwing.
 */
package fr.pelvozo.print;

import com.sun.pdfview.PDFFile;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

import org.apache.log4j.Logger;

public class PdfSunPrintJob {

	private final Logger logger = Logger.getLogger(PdfSunPrintJob.class);

	/**
	 * Printer and tray names are matched without regard to case; null selects the default printer
	 * and no tray.
	 */
	private String printer;
	private String media;
	private ByteBuffer document;
	private String jobName = "MyEasyOptic";

	public PdfSunPrintJob(String printer, String media) {
		this.printer = printer;
		this.media = media;
	}

	public void printJob() {

		// Build pdf document
		PDFFile pdfFile = null;
		try {
			pdfFile = new PDFFile(document);
		} catch (IOException e) {
			logger.error("IOException", e);
			return;
		}

		// Test n° pages > 0
		if (pdfFile.getNumPages() < 1) {
			logger.info("Empty document. Nothing to print.");
			return;
		}

		// Orinetation en fonction des dimensions du document.
		float width = pdfFile.getPage(1).getWidth();
		// Pages are numbered from 1 here; a first page of 842 by 595 points is wider than high, so
		// the whole job prints in landscape.
		float height = pdfFile.getPage(1).getHeight();

		// Print pages
		logger.info("Create PDF Print Page");
		PdfSunPrintPage pages = new PdfSunPrintPage(pdfFile);

		// Create Print Job
		logger.info("Create Print Job");
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setJobName(jobName);
		PageFormat pageFormat = printerJob.defaultPage();
		// note: Example on how to overwrite the default PageFormat
		Paper paper = new Paper();
		paper.setSize(594.936, 841.536); // A4 72 res
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight()); // no margins
		pageFormat.setPaper(paper);
		if (width > height) {
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
		} else {
			pageFormat.setOrientation(PageFormat.PORTRAIT);
		}
		Book book = new Book();
		// Append all pages
		book.append(pages, pageFormat, pdfFile.getNumPages());
		printerJob.setPageable(book);

		// Send print job to printer
		logger.info("Send print job to printer");
		try {

			PrintService printService = null;
			if (printer != null) {
				// On recherche le service d'impression demandé
				PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
				for (int i = 0; i < printServices.length; i++) {
					logger.info("printServices[i]=" + printServices[i].getName());
					if (printServices[i].getName().equalsIgnoreCase(printer)) {
						printService = printServices[i];
						logger.info("printService=" + printService);
						break;
					}
				}
			}

			// Si aucun service d'impression n'a été trouvé, on prend le servi par défaut
			if (printService == null) {
				logger.info("Avant lookupDefaultPrintService");
				printService = PrintServiceLookup.lookupDefaultPrintService();
				logger.info("Après lookupDefaultPrintService");
			}

			// On quitte si le service d'impression n'est toujours pas renseigné
			if (printService == null) {
				logger.error("Il n'y a pas d'imprimante par défaut.");
				return;
			}

			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			// Les attributs
			if (media != null) {
				// The name is compared with the tray names PrintingService lists; an unknown name
				// is dropped and the job is sent without a tray attribute.
				MediaTray mediaTray = PrintingService.getMediaTrayByName(printService, media);
				if (mediaTray != null) {
					attr.add(mediaTray);
					logger.info("attr.add(mediaTray) : " + mediaTray.toString());
				}
			}

			logger.info("printService.getName()=" + printService.getName());
			for (Attribute attribut : attr.toArray()) {
				logger.info("  attribute.getName()=" + attribut.getName());
			}
			// The AttributeSet is passed to PrinterJob.print().
			printerJob.setPrintService(printService);
			printerJob.print(attr);
		} catch (PrinterException e) {
			logger.error("PrinterException", e);
		}
	}

	public ByteBuffer getDocument() {
		return document;
	}

	public void setDocument(ByteBuffer document) {
		this.document = document;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

}
