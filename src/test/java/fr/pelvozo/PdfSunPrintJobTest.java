/*
 * Prints a two-page PDF through PdfSunPrintJob to the CUPS queue PDF, waits for the job, then
 * checks with pdfinfo that the output file has two pages.
 */
package fr.pelvozo;

import static org.junit.Assert.assertTrue;

import fr.pelvozo.print.PdfSunPrintJob;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * L'impression de la branche Windows : PdfSunPrintJob et PdfSunPrintPage,
 * par le service d'impression de Java, ici au travers de CUPS.
 */
public class PdfSunPrintJobTest {

	@Test
	public void unPdfDeDeuxPagesSortEnDeuxPages() throws Exception {
		File sortie = new File("stubs/imprimantes/PDF.out");
		PdfSunPrintJob pdfSunPrintJob = new PdfSunPrintJob("PDF", null);
		pdfSunPrintJob.setDocument(ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/test/resources/deux-pages.pdf"))));

		// The method reference fits Impression, since printJob runs with no arguments.
		MyEasyLocalServiceTest.imprimerEtAttendre("PDF", sortie, pdfSunPrintJob::printJob);

		Process pdfinfo = new ProcessBuilder("pdfinfo", sortie.getPath()).start();
		String info = new String(pdfinfo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// (?s) lets .* cross newlines, so the Pages line with value 2 can sit anywhere in
		// pdfinfo's report.
		assertTrue(info, info.matches("(?s).*\\nPages: +2\\n.*"));
	}

}
