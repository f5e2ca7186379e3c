/*
 * Removes a switch from an RA through caCommunication.removeSwitchFromRA and redirects to
 * ModifySwitchAddresses.jsp whether or not that worked; failures are only logged.
 */
package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;

import java.io.IOException;
import java.net.InetAddress;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Removes a switch from the given RA through CACommunication
 */
@WebServlet("/deleteswitch")
public class DeleteSwitchServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(DeleteSwitchServlet.class.getName());
	
	@SuppressWarnings("unused")
	static Boolean pingFailed = null;
	
	@Inject private CACommunication caCommunication;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
			// The switch address is read from the storstacip parameter, the same name the device
			// and StorStac deletions use.
			InetAddress switchIp = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "storstacip"));
			log.debug("SETTING " + raIP);
			log.debug("SETTING " + switchIp);
			caCommunication.removeSwitchFromRA(raIP, switchIp);
		} catch (Exception ex) {
			log.error("", ex);
		}
		response.sendRedirect("ModifySwitchAddresses.jsp");
	}
	
	/**
	 * Nothing in this class assigns pingFailed, so this returns null unless other code in the
	 * package has set the field.
	 */
	public static Boolean getPingFailed() {
        return pingFailed;
    }
}
