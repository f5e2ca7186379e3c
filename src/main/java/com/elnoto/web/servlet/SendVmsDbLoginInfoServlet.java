/*
 * Saves VMS database login details and passes them to an RA, answering with JSON that has a worked
 * flag and a running message. The login and password must be given together or both left out, and
 * a serial number is required. With a login, the credentials are first backed up through
 * credentialService. Then, if an RA address was given, they are sent to the RA, and each step adds
 * a sentence to the message. Only a failure outside the RA send sets worked to false.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsDbCredentialDto;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/sendVmsDbLoginInfo")
public class SendVmsDbLoginInfoServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(SendVmsDbLoginInfoServlet.class.getName());
	@Inject private CredentialService credentialService;
	@Inject private CACommunication caCommunication;
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("worked", true);
        InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
        String login = RequestUtils.findParameterByName(request, "login");
        // A login made only of whitespace counts as missing; the same rule applies to the password
        // below.
        boolean noLogin = (login == null) || (login.trim().length() == 0);
        String pass = RequestUtils.findParameterByName(request, "pass");
        boolean noPass = (pass == null) || (pass.trim().length() == 0);
        String serialNumber = RequestUtils.findParameterByName(request, "serialNumber");
        String ipAddress = RequestUtils.findParameterByName(request, "ipAddress");
        String port = RequestUtils.findParameterByName(request, "port");
        // Login and password must be given together or both left out
        if ((noLogin && !noPass) || (!noLogin && noPass) || (serialNumber == null) || (serialNumber.trim().length() == 0)) {
        	// For example, login "admin" with an empty password is rejected. Both left blank with
        	// a serial number is accepted, and then only the database settings are sent.
        	jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("message", "Not enough information");
            log.warn("Not enough information: pass.length=" + (pass==null?"null":pass.length()) + ", login=" + 
            		(login==null?"null":login) + ", serialNumber=" + (serialNumber==null?"null":serialNumber));
        } else {
            String message = "";
        	try {
        		// The database address and port are passed through without any check and can be
        		// null.
        		VmsDbCredentialDto dto = new VmsDbCredentialDto();
        		dto.setSerialNumber(serialNumber);
        		dto.setUsername(login);
        		dto.setPassword(pass);
        		dto.setDbIpAddress(ipAddress);
        		dto.setDbPort(port);
            	// The local backup is skipped when no login is given, so a database-only update
            	// reaches the RA alone.
            	if (!noLogin) {
            		credentialService.setCredentials(dto);
            		message += "Backed up credentials to CA. ";
            	}
                // worked stays true here and the message says the RA could not be reached.
                if (raIP == null) {
                    message += "Cannot contact RA. ";
                } else {
        	        try {
        		        List<CredentialDto> deviceCredentialDtoList = new ArrayList<>();
        		        deviceCredentialDtoList.add(dto);
            		    RACACommunicationJsonObjects replyObj = caCommunication.sendDeviceCredentials(raIP, deviceCredentialDtoList);
                		// The RA's error text is appended unchanged, and worked stays true.
                		if (replyObj.getErrorMessage() != null) {
                			message += replyObj.getErrorMessage();
                		} else {
                			message += "Saved " + (noLogin?"Database Configuration":"Credentials") + " to RA. ";
                		}
        	        } catch (Exception ex) {
            	        log.warn("Exception sending VMS password to RA", ex);
                        message += "Exception saving password to RA. Password will persist to RA on next full send. ";
        	        }
                }
        	} catch (Exception ex) {
        		log.warn("Exception adding VMS password", ex);
        		jsonResponse.addProperty("worked", false);
             	message += "Exception saving password: " + ex.getMessage();
        	}
            // The message is added only on the accepted path; a rejected request has its own fixed
            // message.
            jsonResponse.addProperty("message", message);
        }
        response.setContentType("application/json");
        response.getWriter().print(jsonResponse);
    }
}
