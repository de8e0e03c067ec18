/*
 * Runs a local service under a service wrapper. The constructor reads the version from a classpath
 * properties file, builds the tray icon and the action object from it, and sets up an embedded
 * Jetty server on localhost port 9000 whose handler is given that action object. The wrapper then
 * calls start, which starts Jetty and then the tray icon, and stop, which stops Jetty and then the
 * tray icon.
 */
package fr.pelvozo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyEasyLocalService implements WrapperListener {

	private static final Logger logger = Logger.getLogger(MyEasyLocalService.class);

	private final String version;
	private final MyTrayIcon myTrayIcon;
	private final MyAction myAction;

    private final Server server;
    private final MyHandler myHandler;

	public MyEasyLocalService() throws IOException {

		// on commence par afficher la version
		Properties properties = new Properties();

		InputStream in = null;
		try {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream("version.properties");
			properties.load(in);
			// Stays null when the file has no "version" key, and that null is passed to the tray
			// icon and the action object.
			version=properties.getProperty("version");
		} finally {
			if (in != null) {
				in.close();
			}
		}

		logger.info("-------------------------------------");
		logger.info("MyEasyLocalService version="+version);
		logger.info("-------------------------------------");
		logger.info("OS : " + System.getProperty("os.name"));
		logger.info("current directory="+System.getProperty("user.dir"));

		myTrayIcon=new MyTrayIcon(version);
		// The action constructor registers itself on the tray icon, so the tray icon must exist
		// first.
		myAction=new MyActionImpl(myTrayIcon, version);

		server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setReuseAddress(false);
		// Binding to "localhost" only accepts connections made from this same machine.
		connector.setHost("localhost");
		connector.setPort(9000);
		server.setConnectors(new Connector[] { connector });
		myHandler=new MyHandler(myAction);
		server.setHandler(myHandler);

	}

	/**
	 * Wrapper listener start.
	 */
	@Override
	public Integer start(String[] args) {

		logger.info(String.format("Jetty state : %s", server.getState()));

		try {
			server.start();
		} catch (Exception e) {

			logger.error("server.start() : " + e.getMessage());
			// A non-null result reports a failed start to the wrapper, and the tray icon is then
			// never started; null means success.
			return new Integer(1);
		}

		logger.info("Jetty is started...");
		logger.info(String.format("Jetty state : %s", server.getState()));

		myTrayIcon.start();

		return null;
	}

	/**
	 * Wrapper listener stop.
	 */
	@Override
	public int stop(int exitCode) {
		try {
			server.stop();
		} catch (Exception e) {
			logger.error("server.stop() : ", e);
		}
		logger.info("Jetty is stopped...");
		logger.info(String.format("Jetty state : %s", server.getState()));

		myTrayIcon.stop();

		return exitCode;
	}

	public void controlEvent(int event) {

		logger.info("controlEvent : " + event);

		// A logoff is ignored when running as a service or when logoffs are set to be ignored;
		// every other event stops the service with code 0.
		if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs())) {
			// Do nothing...
		}
		else
		{
			WrapperManager.stopAndReturn(0);
		}
	}

	public static void main(String[] args) throws Exception {

		// Start the application.  Pass our WrapperListener to the WrapperManager.
		//  the WrapperManager will take care of starting, stopping, and collecting
		//  signals for our application.
		WrapperManager.start(new MyEasyLocalService(), args);

	}
}
