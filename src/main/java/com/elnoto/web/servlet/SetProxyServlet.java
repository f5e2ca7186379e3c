package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.elnoto.db.proxy.ProxyDao;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.ProxyClass;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The class is a servlet, used for updating Proxy information
 */


@WebServlet("/setProxyInfo")

public class SetProxyServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(SetProxyServlet.class.getName());
	@Inject
	private CACommunication caCommunication;
	@Inject
	private ProxyDao dao;
	@Inject
	private ProxyClass proxy;


	/**
	 * Gathers information on proxy, if it exists and is complete.
	 * Then it will branch off and set the object attributes that enable or disable proxy.
	 * If the data is not-existent, then this servlet will attempt to clear all proxy info.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String url = RequestUtils.findParameterByName(request, "proxyurl");
		String port = RequestUtils.findParameterByName(request, "proxyport");
		String username = RequestUtils.findParameterByName(request, "proxyUsername");
		String password = RequestUtils.findParameterByName(request, "proxyPass");
		if (url == null || url.isEmpty()) {
			try {
				dao.clearProxyInfo();
				proxy.init(); // re-read the cleared row, so calls stop using the proxy

			} catch (Exception e) {
				log.error("", e);
			}
		} else {
			if (proxy.isAsteriskPassword(password)) {
				log.debug("Was asterisk!");
				password = proxy.getDecryptedPassword();
			}
			try {
				log.debug("Am i setting?");
				proxy.SetProxyInfo(url, Integer.parseInt(port), username, caCommunication.encodeBase64(password.trim()));

			} catch (Exception e) {
				log.debug("Bad port: " + port);
				log.error("", e);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Proxy not set: " + e);
			}

		}
	}
}
