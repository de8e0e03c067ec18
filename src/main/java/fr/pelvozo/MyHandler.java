/*
 * Serves a small local HTTP API under Jetty. Each request path is mapped to one call on the
 * injected action object, and the response object it returns is serialized to JSON by Jackson and
 * written back. When a usable callback parameter is present, the JSON is wrapped as a JSONP call.
 * Parameters are read only for the print and query paths and are passed on as plain strings.
 */
package fr.pelvozo;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.pelvozo.business.AbstractResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class MyHandler extends AbstractHandler {

	private static final Logger logger = Logger.getLogger(MyHandler.class);

	private final MyAction myAction;

	public MyHandler(MyAction myAction) {
		this.myAction = myAction;
	}

	@Override
	public void handle(String target,
			Request baseRequest,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
					throws IOException, ServletException {

		logger.info("target=" + target);
		// A callback such as cb.x$1 passes the check below and becomes a JSONP wrapper, while one
		// with other characters, like a(1), is dropped and bare JSON is returned.
		String callback = httpServletRequest.getParameter("callback");
		logger.info("callback=" + callback);

		// Le nom du callback JSONP est limité aux caractères d'un identifiant JavaScript.
		if (callback != null && !callback.matches("[\\w$.]+"))
			callback = null;

		// Ready
		// Voie d'appel : /ready
		// Permet de savoir si le service est lancé et prêt.

		AbstractResponse response = null;
		// A path matching none of these branches leaves the response null, which Jackson writes as
		// the JSON literal null, still with status 200.
		if (target.equals("/ready")) {

			response = myAction.onReady();

		} else if (target.equals("/config")) {

			response = myAction.onConfig();

		} else if (target.equals("/print")) {

			String pdfUrl = httpServletRequest.getParameter("pdfUrl");
			String printer = httpServletRequest.getParameter("printer");
			String media = httpServletRequest.getParameter("media");
			String jSessionId = httpServletRequest.getParameter("jSessionId");
			response = myAction.onPrint(pdfUrl, printer, media, jSessionId);

		} else if (target.equals("/lireCarte")) {

			response = myAction.onLireCarte();

		}

		else if (target.equals("/assistance")) {

			response = myAction.onAssistance();

		}

		else if (target.equals("/webintellio")) {

			String requete = httpServletRequest.getParameter("requete");
			response = myAction.onWebIntellio(requete);

		}

		else if (target.equals("/update")) {

			response = myAction.onUpdate();

		}

		// The content type with its charset is set before the first getWriter call, since the
		// writer's encoding is fixed when it is obtained.
		httpServletResponse.setContentType("text/html;charset=utf-8");
		httpServletResponse.setStatus(HttpServletResponse.SC_OK);
		// Marking the request handled stops Jetty from passing it to later handlers, for every
		// path including unknown ones.
		baseRequest.setHandled(true);
		if (callback != null)
			httpServletResponse.getWriter().write(callback + "(");

		ObjectMapper mapper = new ObjectMapper();
		String result = mapper.writeValueAsString(response);
		logger.info(result);
		if (result != null) {
			httpServletResponse.getWriter().write(result);
		}

		if (callback != null)
			httpServletResponse.getWriter().write(");");

	}

}
