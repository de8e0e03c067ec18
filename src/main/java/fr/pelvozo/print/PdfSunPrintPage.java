package fr.pelvozo.print;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

/**
 * Les pages d'un PDF, à ajouter au Book d'un PrinterJob (cf PdfSunPrintJob) :
 * le rendu de chaque page est fait par PDFPrintPage de pdf-renderer.
 */
public class PdfSunPrintPage extends PDFPrintPage {

	public PdfSunPrintPage(PDFFile pdfFile) {
		super(pdfFile);
	}

}
