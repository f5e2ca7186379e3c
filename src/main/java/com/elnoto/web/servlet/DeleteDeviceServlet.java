/*
 * Removes one device from an RA: both addresses come from the form, the device's from the
 * storstacip parameter, and caCommunication.removeDeviceFromRA does the removal. Any failure is
 * logged and saved as addDeviceErrorMessage in the session, and the POST ends with a redirect to
 * ModifyIOTDevices.jsp either way.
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
 * Removes a device from the given RA through CACommunication
 */
@WebServlet("/deletedevice")
public class DeleteDeviceServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(DeleteDeviceServlet.class.getName());
	
	@SuppressWarnings("unused")
	static Boolean pingFailed = null;
	
	@Inject private CACommunication caCommunication;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			InetAddress deviceIP = InetAddressUtils.getByName(RequestUtils.findParameterByName(request, "storstacip"));
			InetAddress raIP = InetAddressUtils.getByName(RequestUtils.findParameterByName(request, "raIP"));
			caCommunication.removeDeviceFromRA(raIP, deviceIP);
		} catch (Exception ex) {
			log.error("", ex);
			// The message includes the exception text, so a failure to parse either address shows
			// up here as well.
			request.getSession().setAttribute("addDeviceErrorMessage", "Error removing the device: " + ex.getMessage());
		}
		response.sendRedirect("ModifyIOTDevices.jsp");
	}
}
