/*
 * Saves VMS login credentials and passes them to an RA, answering with JSON that has a worked flag
 * and a running message. The login, password and serial number are all required, and a value made
 * only of whitespace counts as missing. The credentials are always backed up through
 * credentialService first, and are then sent to the RA when an RA address was given. Each step
 * adds a sentence to the message. Only a failure in the backup step sets worked to false.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsCredentialDto;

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

@WebServlet("/sendVmsLoginInfo")
public class SendVmsLoginInfoServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(SendVmsLoginInfoServlet.class.getName());
	@Inject private CredentialService credentialService;
	@Inject private CACommunication caCommunication;
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("worked", true);
        InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
        String login = RequestUtils.findParameterByName(request, "login");
        String pass = RequestUtils.findParameterByName(request, "pass");
        String serialNumber = RequestUtils.findParameterByName(request, "serialNumber");
        // For example, login "admin" with password " " is rejected with "Not enough information"
        // and nothing is saved.
        if ((pass == null) || (pass.trim().length() == 0) || (login == null) || (login.trim().length() == 0) || 
        		(serialNumber == null) || (serialNumber.trim().length() == 0)) {
        	jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("message", "Not enough information");
            log.warn("Not enough information: pass.length=" + (pass==null?"null":pass.length()) + ", login=" + 
            		(login==null?"null":login) + ", serialNumber=" + (serialNumber==null?"null":serialNumber));
        } else {
            String message = "";
        	try {
        		VmsCredentialDto dto = new VmsCredentialDto();
        		dto.setSerialNumber(serialNumber);
        		dto.setUsername(login);
        		dto.setPassword(pass);
            	// The backup happens before the RA is contacted, so the credentials are kept even
            	// when the RA step fails.
            	credentialService.setCredentials(dto);
                message += "Backed up credentials to CA. ";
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
                			message += "Saved credentials to RA. ";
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
            // A rejected request keeps its fixed message; this running message is added only on
            // the accepted path.
            jsonResponse.addProperty("message", message);
        }
        response.setContentType("application/json");
        response.getWriter().print(jsonResponse);
    }
}
