/*
 * Asks an RA to drop a connected StorStac and keeps the outcome of the latest such request in a
 * static flag that other code reads through getPingFailed. The page is redirected to
 * ModifyStorStacAddresses.jsp in every case.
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
 * Asks the given RA to remove a connected StorStac and records whether its ping failed
 */
@WebServlet("/deletestorstacmachine")
public class DeleteStorStacMachineServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(DeleteStorStacMachineServlet.class.getName());
	
	/**
	 * Static, so one value is shared by all requests and instances; volatile makes each write
	 * visible to readers on other threads.
	 */
	static volatile Boolean pingFailed = null;
	
	@Inject private CACommunication caCommunication;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Reset first, so each request starts from null rather than the previous request's
		// outcome.
		pingFailed = null;
		try {
			InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
			String storStacToDeleteIP = RequestUtils.findParameterByName(request, "storstacip");
			log.debug("SETTING " + raIP);
			log.debug("SETTING " + storStacToDeleteIP);
			String reply = caCommunication.sendCommandToRA(raIP, "DELETE_STORSTAC_CONNECTED" + storStacToDeleteIP);
			log.debug("What was reply from " + raIP + " " + reply);
			// The flag is three-way: true for FAILED_PING_STORSTAC, false for
			// FAILED_COMMUNICATE_STORSTAC, and null for any other reply or an exception.
			if (reply.equals("FAILED_PING_STORSTAC")) {
				pingFailed = true;
			} else if(reply.equals("FAILED_COMMUNICATE_STORSTAC")) {
				pingFailed = false; 
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
		response.sendRedirect("ModifyStorStacAddresses.jsp");
	}
	
	public static Boolean getPingFailed() {
        return pingFailed;
    }


}
