package fr.pelvozo;

import fr.pelvozo.business.AssistanceResponse;
import fr.pelvozo.business.ConfigResponse;
import fr.pelvozo.business.LireCarteResponse;
import fr.pelvozo.business.PrintResponse;
import fr.pelvozo.business.ReadyResponse;

import java.io.IOException;

/**
 * Les actions du service, appelées par MyHandler (voies HTTP) et par le menu de MyTrayIcon.
 */
public interface MyAction {

	ReadyResponse onReady();

	ConfigResponse onConfig();

	PrintResponse onPrint(String pdfUrl, String printer, String media, String jSessionId);

	LireCarteResponse onLireCarte();

	AssistanceResponse onAssistance();

	LireCarteResponse onWebIntellio(String requete) throws IOException;

	AssistanceResponse onUpdate();

}
