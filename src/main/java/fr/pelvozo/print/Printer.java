package fr.pelvozo.print;

import java.util.ArrayList;
import java.util.List;

/**
 * Une imprimante et la liste de ses tiroirs.
 */
public class Printer {

	private String name;
	private List<String> medias = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMedias() {
		return medias;
	}

	public void setMedias(List<String> medias) {
		this.medias = medias;
	}

	/**
	 * Les tiroirs séparés par des ";", par exemple : Tray1;Tray2;Manual
	 */
	public static String getMediasString(Printer printer) {
		return String.join(";", printer.getMedias());
	}

}
