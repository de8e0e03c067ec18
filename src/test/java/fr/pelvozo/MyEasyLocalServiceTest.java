/*
 * Starts the service once for the class on port 9000 and checks each HTTP route with plain GET
 * requests, reading JSON bodies with Jackson. Print tests serve a PDF from a throwaway local HTTP
 * server, then poll lpstat until the CUPS queue shows a new completed job; imprimerEtAttendre is
 * also used by PdfSunPrintJobTest.
 */
package fr.pelvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Les voies HTTP du service, tel que main le construit, sur localhost:9000.
 * La carte Vitale est le fichier que nomme VITALE_CARTE (cf pom.xml),
 * les imprimantes les files CUPS de stubs/setup.
 */
public class MyEasyLocalServiceTest {

	private static MyEasyLocalService service;

	@BeforeClass
	public static void demarrer() throws IOException {
		service = new MyEasyLocalService();
		// The test requires start to return null when given an empty argument array; any other
		// value fails the whole class.
		assertEquals(null, service.start(new String[0]));
	}

	@AfterClass
	public static void arreter() {
		service.stop(0);
	}

	static String get(String voie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9000" + voie).openConnection();
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, connection.getResponseCode());
		// le client lit la réponse sans la rendre au cache keep-alive et ferme le premier :
		// le port 9000 ne reste pas pris (TIME_WAIT) après l'arrêt du service
		byte[] reponse = connection.getInputStream().readNBytes(connection.getContentLength());
		connection.disconnect();
		return new String(reponse, StandardCharsets.UTF_8);
	}

	static JsonNode json(String voie) throws IOException {
		return new ObjectMapper().readTree(get(voie));
	}

	@Test
	public void readyDonneLeNomDeLaMachineEtLaVersion() throws IOException {
		JsonNode ready = json("/ready");
		assertEquals(InetAddress.getLocalHost().getHostName(), ready.get("hostName").asText());
		assertEquals("1.0.0", ready.get("version").asText());

		// With a callback parameter the JSON is wrapped as cb({...}); instead of being returned
		// bare.
		String jsonp = get("/ready?callback=cb");
		assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.endsWith("});"));

		// un callback qui n'est pas un identifiant JavaScript est ignoré
		assertTrue(get("/ready?callback=alert(1)//").startsWith("{"));
	}

	@Test
	public void lireCarteRenvoieLeXmlDeLaCarteInseree() throws IOException {
		File carte = new File(System.getenv("VITALE_CARTE"));
		String xml = "<carte><nom>DUPONT</nom><prenom>Rene</prenom></carte>";
		// Written as ISO-8859-1, the charset ApiVitale decodes the reader's reply with.
		Files.write(carte.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
		try {
			assertEquals(xml, json("/lireCarte").get("xml").asText());
		} finally {
			// Deleting in finally leaves no card for the next read, even if the first assertion
			// fails.
			carte.delete();
		}

		// sans carte : la réponse d'erreur de ApiVitale
		assertEquals("-1:Lecture de la carte impossible (code -2).", json("/lireCarte").get("xml").asText());
	}

	@Test
	public void assistanceWebIntellioEtUpdateSousLinux() throws IOException {
		JsonNode assistance = json("/assistance");
		assertEquals(-1, assistance.get("errCode").asInt());
		assertEquals("OS non supporté", assistance.get("errLib").asText());

		// The body is the bare JSON literal null, not an object.
		assertEquals("null", get("/webintellio?requete=H4sIAAAAAAAAAwMAAAAAAAAAAAA="));

		assertEquals(0, json("/update").get("errCode").asInt());
	}

	@Test
	public void configListeLesFilesCupsEtLeursTiroirs() throws IOException {
		// The config text is newline-separated: host name, then a line expected to be LaserJet,
		// then one name:trays line per queue, trays joined by ";" as in Printer.getMediasString.
		String[] lignes = json("/config").get("config").asText().split("\n");
		assertEquals(InetAddress.getLocalHost().getHostName(), lignes[0]);
		assertEquals("LaserJet", lignes[1]);
		List<String> imprimantes = List.of(lignes).subList(2, lignes.length);
		assertTrue(imprimantes.toString(), imprimantes.contains("LaserJet:Default;Tray1;Tray2;Tray3;Tray4;Manual;Envelope"));
		// A queue with no trays joins an empty list, giving just the name and a colon.
		assertTrue(imprimantes.toString(), imprimantes.contains("PDF:"));
	}

	@Test
	public void printEnvoieLePdfServiALaFileCups() throws Exception {
		byte[] pdf = Files.readAllBytes(Paths.get("src/test/resources/deux-pages.pdf"));
		List<String> requetes = new ArrayList<>();
		// Port 0 lets the system pick a free port, read back below to build pdfUrl.
		HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serveur.createContext("/document", echange -> {
			requetes.add(echange.getRequestURI().getQuery() + " " + echange.getRequestHeaders().getFirst("Cookie"));
			echange.sendResponseHeaders(200, pdf.length);
			try (OutputStream out = echange.getResponseBody()) {
				out.write(pdf);
			}
		});
		serveur.start();
		String pdfUrl = "http://localhost:" + serveur.getAddress().getPort() + "/document?id=7";
		try {
			imprimerEtAttendre("LaserJet", new File("stubs/imprimantes/LaserJet.out"), () -> {
				// pdfUrl is URL-encoded so its own ? and = stay inside that one parameter.
				JsonNode reponse = json("/print?printer=LaserJet&media=Tray2&jSessionId=abc123&pdfUrl="
						+ URLEncoder.encode(pdfUrl, "UTF-8"));
				assertEquals(0, reponse.get("errCode").asInt());
			});
		} finally {
			serveur.stop(0);
		}
		// Exactly one fetch is expected: the service appends mode=inline to the query and sends
		// jSessionId as the JSESSIONID cookie.
		assertEquals("[id=7&mode=inline JSESSIONID=abc123]", requetes.toString());
	}

	@Test
	public void printAvecUnPdfIllisibleRepondSansRienImprimer() throws Exception {
		// Counting every job before and after shows that an unreadable PDF queues nothing.
		int travaux = lpstat("-W", "all", "-o", "LaserJet").size();
		JsonNode reponse = json("/print?printer=LaserJet&pdfUrl=" + URLEncoder.encode("file:introuvable.pdf", "UTF-8"));
		assertEquals(-1, reponse.get("errCode").asInt());
		assertEquals(travaux, lpstat("-W", "all", "-o", "LaserJet").size());
	}

	static List<String> lpstat(String... options) throws IOException, InterruptedException {
		List<String> commande = new ArrayList<>(List.of("lpstat"));
		commande.addAll(List.of(options));
		Process lpstat = new ProcessBuilder(commande).start();
		// Output is read fully before waitFor, so a full pipe cannot stall lpstat.
		String sortie = new String(lpstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		lpstat.waitFor();
		// Splitting an empty string would give one empty line, so empty output maps to an empty
		// list.
		return sortie.isEmpty() ? List.of() : List.of(sortie.split("\n"));
	}

	/**
	 * Lance l'impression, puis attend qu'un nouveau travail de la file soit terminé
	 * et que son périphérique file: ait reçu la sortie.
	 */
	static void imprimerEtAttendre(String file, File sortie, Impression impression) throws Exception {
		// Removing the old output, and taking the completed-job baseline before printing, keeps an
		// earlier job from satisfying the wait.
		sortie.delete();
		int termines = lpstat("-W", "completed", "-o", file).size();
		impression.imprimer();
		// 120 polls 500 ms apart give the queue up to 60 seconds.
		for (int i = 0; i < 120; i++) {
			if (lpstat("-W", "completed", "-o", file).size() > termines && sortie.length() > 0)
				return;
			Thread.sleep(500);
		}
		fail("La file " + file + " n'a rien imprimé dans " + sortie);
	}

	/**
	 * Unlike Runnable, imprimer may throw checked exceptions, so lambdas doing HTTP or printing
	 * fit.
	 */
	interface Impression {
		void imprimer() throws Exception;
	}

}
