package fr.pelvozo;

import com.sun.jna.Platform;

import fr.pelvozo.business.AssistanceResponse;
import fr.pelvozo.business.ConfigResponse;
import fr.pelvozo.business.LireCarteResponse;
import fr.pelvozo.business.PrintResponse;
import fr.pelvozo.business.ReadyResponse;
import fr.pelvozo.intellio.ApiWebIntellio;
import fr.pelvozo.intellio.Base64Utils;
import fr.pelvozo.print.PdfSunPrintJob;
import fr.pelvozo.print.Printer;
import fr.pelvozo.print.PrintingService;
import fr.pelvozo.vitale.ApiVitale;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class MyActionImpl implements MyAction {

	private static final Logger logger = Logger.getLogger(MyActionImpl.class);

	private String version;
	private MyTrayIcon myTrayIcon;

	private ApiVitale vitale;
	private ApiWebIntellio apiWebIntellio=new ApiWebIntellio();

	public MyActionImpl(MyTrayIcon myTrayIcon, String version) throws IOException {

		logger.info(String.format("sun.arch.data.model=%s", System.getProperty("sun.arch.data.model")));
		logger.info(String.format("java.vm.version=%s", System.getProperty("java.vm.version")));
		logger.info(String.format("java.class.path=%s", System.getProperty("java.class.path")));

		this.myTrayIcon = myTrayIcon;
		this.myTrayIcon.setMyAction(this);

		this.version = version;
	}

	/**
	 *  Le ping renvoie le hostName de la machine (utile s'il y a plusieurs postes clients)
	 *  et la version de MyEasyLocalService
	 */
	@Override
	public ReadyResponse onReady() {

		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}

		ReadyResponse result = new ReadyResponse();
		result.setHostName(hostName);
		result.setVersion(version);

		return result;
	}

	@Override
	public ConfigResponse onConfig() {

		logger.info(String.format("onConfig : user.name=%s", System.getProperty("user.name")));

		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}

		String config = hostName + "\n";

		if (Platform.isWindows()) {
			PrintingService printingService = new PrintingService();

			// si c'est un Windows, on liste les imprimantes
			config += printingService.getDefaultPrinterName() + "\n";
			List<Printer> printers = printingService.listPrinters();
			for (Printer printer : printers) {
				logger.info("imprimante : " + printer.getName());
				for (String media : printer.getMedias()) {
					logger.info("  media : " + media);
				}
				config += printer.getName() + ":" + Printer.getMediasString(printer) + "\n";
			}
		} else {
			// si c'est un Mac ou un Linux, on ne sait pas lister les imprimantes de la même
			// manière.
			String defaultPrinterName = "(indéterminé)";
			List<String> printers = new ArrayList<>();

			String stdinString;
			try {

				// on demande au système la liste des imprimantes disponibles
				// exemple de sortie :
				// $ lpstat -s
				// system default destination: HP_LaserJet_Pro_MFP_M178nw_67C404
				// device for HP_LaserJet_Pro_MFP_M178nw_67C404: dnssd://HP%20LaserJet%20Pro%20MFP%20M178nw%20%5B67C404%5D._ipp._tcp.local/?uuid=e3248000-80ce-11db-8000-3assa04fc67c404
				// device for HP_LaserJet_Pro_MFP_M178nw: dnssd://HP%20LaserJet%20Pro%20MFP%20M178nw%20%5B67C404%5D%20(2)._ipp._tcp.local/?uuid=0522ee43-4fde-4bb2-ac4c-cassc47d84\n1b9d4

				String commandString = "lpstat -s";

				logger.info(String.format("Execution de '%s' :", commandString));

				Process child = Runtime.getRuntime().exec(commandString.split(" "));

				String stdinLigne;
				BufferedReader stdin = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
				stdinString = "";
				while ((stdinLigne = stdin.readLine()) != null) {
					stdinString += new String(stdinLigne.getBytes()) + "\n";
				}
				stdin.close();

				logger.info("stdin :\n" + stdinString);

				// puis on analyse ces informations ligne par ligne
				// et on range l'imprimante par défaut et la liste des imprimantes
				String[] retourTab = stdinString.split("\n");
				for (int i = 0; i < retourTab.length; i++) {
					String printer = retourTab[i];

					if (i == 0) {
						// 1ère ligne :
						// system default destination: HP_LaserJet_Pro_MFP_M178nw_67C404
						// imprimante par défaut
						int index = printer.indexOf(":");
						if (index > 0) {
							printer = printer.substring(index + 1).trim();
							logger.info("Imprimante par défaut :" + printer);
							defaultPrinterName = printer;
						}
					} else {
						// liste des imprimantes
						// device for HP_LaserJet_Pro_MFP_M178nw_67C404: dnssd://HP%20LaserJet%20Pro%20MFP%20M178nw%20%5B67C404%5D._ipp._tcp.local/?uuid=e3248000-80ce-11db-8000-3assa04fc67c404
						int index = printer.indexOf(":");
						if (index > 0) {
							logger.info("printer.substring(0, index).trim(): printer=" + printer + "| index=" + index);
							printer = printer.substring(0, index).trim();
							index = printer.lastIndexOf(" ");
							if (index > 0) {
								printer = printer.substring(index).trim();
								logger.info("imprimante:" + printer);
								printers.add(printer);
							}
						}
					}
				}


				BufferedReader stderr = new BufferedReader( new InputStreamReader(child.getErrorStream(), "UTF8") );
				String line = "";
				String stderrString = "";
				while ((line = stderr.readLine()) != null) {
					stderrString += new String(line.getBytes()) + "\n";
				}
				stderr.close();

				logger.info("stderr :\n" + stderrString);

			} catch (IOException e2) {
				e2.printStackTrace();
			}


			config += defaultPrinterName + "\n";

			try {

				// puis pour chaque imprimante, on lance la commande "lpoptions -p nom-imprimante -l"
				// afin de récupérer la liste des tiroirs
				// exemple de sortie :
				// $ lpoptions -p HP_LaserJet_Pro_MFP_M178nw_049B4A -l
				// PageSize/Media Size: *A4 Custom
				// InputSlot/Media Source: Manual *AutoSelect
				// MediaType/Media Type: Plain BatteredPlain
				// Resolution/Output Resolution: *600dpi
				// CUPSColorModel/Color Model: Black
				// HPColorMode/Color Mode: ColorPrecision *Color Automatic Black
				// HPPrintQuality/Print Quality: 600dpi Normal

				for (String printer : printers) {

					String commandString = "lpoptions -p " + printer + " -l";
					logger.info(String.format("Execution de '%s' :", commandString));

					Process child = Runtime.getRuntime().exec(commandString.split(" "));

					InputStream stdin = child.getInputStream();
					stdinString = "";
					int c;
					while ((c = stdin.read()) != -1) {
						stdinString += (char)c;
					}
					stdin.close();

					logger.info("stdin :\n" + stdinString);

					// puis on analyse ces informations ligne par ligne
					// et on recherche la ligne "InputSlot/Media Source"
					// L'info retournée pour cette imprimante est donc : Manual;AutoSelect

					//InputSlot/Media Source: Manual *AutoSelect <- on veut tout ce qui suit le :
					String medias = "";
					String[] lignes = stdinString.split("\n");
					for (String ligne : lignes) {
						if (ligne.contains("InputSlot")) {
							int index = ligne.indexOf(":");
							if (index > 0) {
								ligne = ligne.substring(index + 1).trim();
								String [] values = ligne.split(" ");

								for (String value : values) {
									if (value.startsWith("*")) {
										value = value.substring(1);
									}
									logger.info(value);
									if (medias.length() == 0) {
										medias = value;
									} else {
										medias += ";" + value;
									}
								}
								break;
							}
						}
					}
					config += printer + ":" + medias + "\n";

					InputStream stderr = child.getErrorStream();
					String stderrString = "";
					while ((c = stderr.read()) != -1) {
						stderrString += (char)c;
					}
					stderr.close();

					logger.info("stderr :\n" + stderrString);

				}

			} catch (IOException e) {
				logger.error("IOException", e);
			}


		}

		logger.info("\nconfig=" + config.length() + " caractères\n" + config + "\n----");

		ConfigResponse result = new ConfigResponse();
		result.setConfig(config);

		return result;

	}

	@Override
	public PrintResponse onPrint(String pdfUrl, String printer, String media,
			String jSessionId) {

		if (pdfUrl == null) {
			pdfUrl = "file:///C:/workspace/MyEasyLocalService/A4-grille-5mm.pdf";
		}

		if (!pdfUrl.startsWith("file:")) {
			pdfUrl += "&mode=inline";
		}

		// XXX il faudrait voir comment gérer l'adresse du server
		// suivant l'environnement de la machine cliente
		pdfUrl = pdfUrl.replace("192.168.1.199", "v3.server.example");

		logger.info("onPrint() pdfUrl=[" + pdfUrl + "] printer=[" + printer + "] media=[" + media + "] jSessionId=[" + (jSessionId != null ? "***" : null) + "]");

		// on va s'occuper d'uniformiser les 2 cas suivants :
		// 1) l'impression n'est pas faite par le serveur, mais directement par
		//    le client local. Dans ce cas, le pdfUrl pointe toujours vers le serveur
		//    et il faut l'interroger avec les cookies du client.
		// 2) l'impression est faite par un serveur n'ayant pas accès directement à
		//    l'imprimante du client (mais où l'impression peut être tout de même lancée).
		//    Dans ce cas, le pdfUrl est alors une URL "file:///" qui suppose donc de
		//    pouvoir lire ce fichier localement.

		ByteBuffer byteBuffer = null;

		try {
			URL url = new URL(pdfUrl);

			URLConnection urlConnection = url.openConnection();

			// si jSessionId correspond au serveur, cela amène une éventuelle authentification
			// du côté du serveur
			if (jSessionId != null) {
				urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
			}

			InputStream in = urlConnection.getInputStream();

			// on va tout lire et mettre ceci dans un ByteBuffer qui nous servira ensuite
			// pour l'impression
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int length;
			while (in != null && (length = in.read(b)) != -1)
				out.write(b, 0, length);
			in.close();

			byteBuffer = ByteBuffer.wrap(out.toByteArray());

			logger.info("out.size()=" + out.size());

		} catch (IOException e) {
			// URL mal formée ou PDF illisible : sans PDF, on n'imprime rien et on renvoie l'erreur
			logger.error("IOException", e);
			PrintResponse result = new PrintResponse();
			result.setErrCode(-1);
			result.setErrLib(e.getMessage());
			return result;
		}

		logger.info("osName=" + System.getProperty("os.name"));

		if (Platform.isWindows()) {
			logger.info("PdfSunPrintJob printer=" + printer + " media=" + media);

			PdfSunPrintJob pdfSunPrintJob = new PdfSunPrintJob(printer, media);

			pdfSunPrintJob.setDocument(byteBuffer);

			pdfSunPrintJob.setJobName("LocalPrint");

			logger.info("avant printJob");
			pdfSunPrintJob.printJob();
			logger.info("après printJob");

		} else {

			// lp -d HP_LaserJet_Pro_MFP_M178nw_DB2627 -o PageSize=A4 -o media=Manual
			// sur les platforms autres que Windows, on lance la commande lp ...
			String commandString = "lp";
			if (printer != null) {

				commandString += " -d " + printer;
				commandString += " -o PageSize=A4";

				// Si un tiroir a été donné en paramètre (cf InputSlot)
				if (media != null) {
					commandString += " -o media=" + media;
				}
			}

			try {
				logger.info(String.format("Execution de '%s' :", commandString));

				Process child = Runtime.getRuntime().exec(commandString.split(" "));

				OutputStream stdout = child.getOutputStream();

				// on envoie le PDF sur l'entrée standard de lp
				byte[] b = new byte[1024];
				int c;

				InputStream in = newInputStream(byteBuffer);
				while (in != null && (c = in.read(b)) > 0) {
					stdout.write(b, 0, c);
				}
				stdout.close();

				InputStream stdin = child.getInputStream();
				String stdinString = "";
				int ch;
				while ((ch = stdin.read()) != -1) {
					stdinString += (char)ch;
				}
				stdin.close();

				logger.info("stdin :\n" + stdinString);

				InputStream stderr = child.getErrorStream();
				String stderrString = "";
				int stderrCh;
				while ((stderrCh = stderr.read()) != -1) {
					stderrString += (char)stderrCh;
				}
				stderr.close();

				logger.info("stderr :\n" + stderrString);

			} catch (IOException e) {
				logger.error("IOException", e);
			}
		}

		logger.info("Après édition");
		PrintResponse result = new PrintResponse();

		return result;
	}

	@Override
	public LireCarteResponse onLireCarte() {

		String xml = apiVitale().lireCarte();

		LireCarteResponse result = new LireCarteResponse();
		result.setXml(xml);

		return result;
	}

	@Override
	public AssistanceResponse onAssistance() {

		AssistanceResponse result = new AssistanceResponse();

		String commandString;
		if (Platform.isWindows()) {
			commandString="assistance.exe";
		}
		else if (Platform.isMac()) {
			commandString="open -a assistance.app";
		}
		else {
			result.setErrCode(-1);
			result.setErrLib("OS non supporté");
			return result;
		}

		try {
			logger.info("Avant lancement "+commandString);
			Process child = Runtime.getRuntime().exec(commandString.split(" "));

			logger.info("Après lancement "+commandString);

			InputStream stdin = child.getInputStream();
			String stdinString = "";
			int ch;
			while ((ch = stdin.read()) != -1) {
				stdinString += (char)ch;
			}
			stdin.close();

			logger.info("stdin :\n" + stdinString);

			InputStream stderr = child.getErrorStream();
			String stderrString = "";
			int stderrCh;
			while ((stderrCh = stderr.read()) != -1) {
				stderrString += (char)stderrCh;
			}
			stderr.close();

			logger.info("stderr :\n" + stderrString);


		} catch (IOException e) {
			logger.error("IOException", e);
			result.setErrCode(-1);
			result.setErrLib(e.getMessage());
		}

		return result;
	}



	@Override
	public LireCarteResponse onWebIntellio(String requete) throws IOException {

		if (!Platform.isWindows()) {
			logger.warn("WebIntellio: OS non supporté.");
			return null;
		}

		byte[] compressedRequete = Base64Utils.fromBase64(requete);
		logger.info("compressedRequete.length="+compressedRequete.length);

	    Reader r = null;
	    StringWriter w = null;

	    try {

		    InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedRequete));
		    r = new InputStreamReader(inputStream);
		    w = new StringWriter();

		    char[] buffer = new char[1024*100];
		    int n = 0;
		    while ((n = r.read(buffer)) > 0) {
		        w.write(buffer, 0, n);
		    }


	    } finally {

	    	if (w!=null) {
	    		w.close();
	    	}
	    	if (r!=null) {
	    		r.close();
	    	}

	    }

		String responseXml=apiWebIntellio.execute(w.toString());

		LireCarteResponse result = new LireCarteResponse();
		result.setXml(responseXml);

		return result;
	}

	/**
	 * Creates a new input stream reading from a buffer.
	 * This works like ByteArrayInputStream, but the buffer is a bytebuffer.
	 *
	 * @param buf the input buffer
	 * @return the stream
	 */
	private static InputStream newInputStream(final ByteBuffer buf) {

	    return new InputStream() {

	        public synchronized int read() throws IOException {
	            if (!buf.hasRemaining()) {
	                return -1;
	            }
	            return buf.get() & 0xFF;
	        }

	        public synchronized int read(byte[] bytes, int off, int len) {
	            len = Math.min(len, buf.remaining());
	            buf.get(bytes, off, len);
	            return len;
	        }
	    };
	}


	private ApiVitale apiVitale() {
		if (vitale==null) {
			vitale = new ApiVitale(null, null);
		}
		return vitale;
	}

	@Override
	public AssistanceResponse onUpdate() {

		myTrayIcon.showPopupMenu(false);
		AssistanceResponse result = searchAndInstallUpdate();
		myTrayIcon.showPopupMenu(true);

		return result;
	}

	private AssistanceResponse searchAndInstallUpdate() {

		myTrayIcon.messageInfo("Recherche d'une mise à jour...");

		AssistanceResponse result = new AssistanceResponse();

		String operatingSystem = null;
		String extension = null;
		if (Platform.isWindows()) {
			operatingSystem = "windows";
			extension = ".exe";
		}
		else if (Platform.isMac()) {
			operatingSystem = "macos";
			extension = ".pkg";
		}
		else {
			myTrayIcon.messageInfo("Cet OS n'est pas supporté.");
			return result;
		}


		// la version courante sera trouvée dans ce fichier,
		// par exemple :
		// windows=2.1.8
		// macos=2.1.8
		String currentVersionUrl = "https://www.vendor.example/MyEasyLocalService.txt";
		String currentVersion = null;

		try {
			URL url = new URL(currentVersionUrl);

			URLConnection urlConnection = url.openConnection();

			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()) );

			String ligne;
			while ((ligne = in.readLine()) != null) {
				if (ligne.startsWith(operatingSystem)) {
					// windows=2.1.8
					currentVersion=ligne.split("=")[1];
				}
			}
			in.close();

		} catch (MalformedURLException e1) {
			logger.error("MalformedURLException", e1);
		} catch (IOException e) {
			// l'url n'est pas accessible
			logger.warn(e.getMessage());
		}

		if (currentVersion == null || currentVersion.isEmpty()) {
			myTrayIcon.messageInfo("Il n'y a pas de nouvelle version.");
			return result;
		}
		else if (currentVersion.equals(version)) {
			myTrayIcon.messageInfo("Vous avez déjà la dernière version.");
			return result;
		}
		else {

			myTrayIcon.messageInfo("Téléchargement de la version : " + currentVersion);

			String fileUrl = "https://www.vendor.example/media/MyEasyLocalService-installer-" + currentVersion + extension;

			InputStream in = null;

			File tmpExecutableFile = null;

			FileOutputStream out = null;

			try {

				URL url = new URL(fileUrl);

				// on va tout lire et mettre ceci dans un fichier temporaire qui nous servira ensuite
				// à l'installation
				URLConnection urlConnection = url.openConnection();
				int inLength=urlConnection.getContentLength();

				in = urlConnection.getInputStream();

				tmpExecutableFile = File.createTempFile("MyEasyLocalService-installer-" + currentVersion + "-", extension);
				tmpExecutableFile.deleteOnExit();
				tmpExecutableFile.setExecutable(true);

	            out = new FileOutputStream(tmpExecutableFile);

				byte[] b = new byte[1024*64];
				int c;
				int outLength=0;
				int oldPourcent=0;
				while (in != null && (c = in.read(b)) != -1) {
					out.write(b, 0, c);
					outLength+=c;
					int pourcent = (int) ( ((float)outLength/inLength)*10);
					if (pourcent!=oldPourcent) {
						myTrayIcon.messageInfo("Téléchargement en cours : "+pourcent+"0"+"%");
						oldPourcent=pourcent;
					}
				}

			} catch (MalformedURLException e1) {
				tmpExecutableFile = null;
				logger.error("MalformedURLException", e1);
			} catch (IOException e) {
				tmpExecutableFile = null;
				logger.error("IOException", e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}

			if (tmpExecutableFile != null) {
				try {

					String commandString = tmpExecutableFile.getCanonicalPath();
					logger.info(String.format("Execution de '%s' :", commandString));

					Runtime.getRuntime().exec(commandString);

					tmpExecutableFile.delete();

				} catch (IOException e) {
					logger.error("IOException", e);
				}
			}
			else {
				myTrayIcon.messageInfo("Erreur lors du téléchargement. Veuillez ré-essayer plus tard.");
			}
		}

		return result;
	}


}
