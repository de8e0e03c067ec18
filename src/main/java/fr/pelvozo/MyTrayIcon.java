package fr.pelvozo;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyTrayIcon {

	private static final Logger logger = Logger.getLogger(MyTrayIcon.class);

	// Un icônes système (ou zone de notification) permet
	// à une application de rester visible dans la barre des tâches,
	// même lorsque sa fenêtre a été fermée ou réduite
	// (activité de type démon)
	private final PopupMenu popupMenu;

	private final TrayIcon trayIcon;

	private MyAction myAction;

	public MyTrayIcon(String version) {

		// Tester si les icônes systèmes sont supportées.
		if (SystemTray.isSupported()) {

			// Obtient une instance de Toolkit
			// pour utiliser la boîte à outils associé la desktop toolkit
			// sous-jacente
			Toolkit kit = Toolkit.getDefaultToolkit();

			// Chargez une icône systèmes
			Image image = kit.getImage(MyEasyLocalService.class.getResource("trayicon.png"));

			popupMenu = new PopupMenu();

			MenuItem assistanceItem = new MenuItem("Assistance");
			assistanceItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					myAction.onAssistance();
				}
			});
			popupMenu.add(assistanceItem);

			MenuItem updateItem = new MenuItem("Mise à jour");
			updateItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					myAction.onUpdate();
				}
			});
			popupMenu.add(updateItem);

			final CheckboxMenuItem consoleWindowCheckboxMenuItem = new CheckboxMenuItem("Afficher la console");
			consoleWindowCheckboxMenuItem.setState(false);
			consoleWindowCheckboxMenuItem.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent itemEvent) {
					showConsoleWindow(consoleWindowCheckboxMenuItem.getState());
				}
			});
			popupMenu.add(consoleWindowCheckboxMenuItem);

			popupMenu.addSeparator();

			MenuItem fermerItem = new MenuItem("Fermer");
			fermerItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					logger.info("Fermeture demandée...");
					WrapperManager.stop(0);
				}
			});
			popupMenu.add(fermerItem);

			// Créer un tray icon
			trayIcon = new TrayIcon(image, "MyEasyLocalService " + version, popupMenu);

			// Définir l'image en auto size
			trayIcon.setImageAutoSize(true);
		} else {
			popupMenu = null;
			trayIcon = null;
		}

		showConsoleWindow(false);
	}

	public void start() {
		if (trayIcon != null) {
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException e) {
				logger.info("Impossible d'ajouter un trayIcon.");
			}
		}
	}

	public void stop() {
		if (trayIcon != null)
			SystemTray.getSystemTray().remove(trayIcon);
	}

	public void showPopupMenu(boolean visible) {

		if (popupMenu == null)
			return;

		if (visible && trayIcon.getPopupMenu() == null) {
			trayIcon.setPopupMenu(popupMenu);
		} else if (!visible) {
			trayIcon.setPopupMenu(null);
		}

	}

	private static void showConsoleWindow(boolean visible) {
		if (System.getProperty("os.name").startsWith("Windows")) {
			User32 user32 = User32.INSTANCE;
			WinDef.HWND hWnd = user32.FindWindow(null, "MyEasyLocalService"); // The
																				// window
																				// title
																				// (not
																				// class
																				// name)

			if (hWnd != null) {
				user32.ShowWindow(hWnd, visible ? User32.SW_SHOWMAXIMIZED : User32.SW_HIDE);
			} else {
				logger.info(
						"La fenêtre 'MyEasyLocalService' est introuvable. Cela est normal en mode développement uniquement.");
			}
		}

	}

	public void messageInfo(String message) {
		if (trayIcon != null)
			trayIcon.displayMessage("MyEasyLocalService", message, TrayIcon.MessageType.INFO);
		logger.info(message);
	}

	/**
	 * @return the myAction
	 */
	public MyAction getMyAction() {
		return myAction;
	}

	/**
	 * @param myAction
	 *            the myAction to set
	 */
	public void setMyAction(MyAction myAction) {
		this.myAction = myAction;
	}

}
