/*
 * Form handler that sends a new camera password to an RA and then redirects to
 * ModifyVmsCameraPassword.jsp. It reads the RA address, the camera address and the new password,
 * wraps them in a single camera credential, and sends a one-item list through caCommunication.
 * Results reach the page through session attributes instead of the response body. A success
 * message is set when the RA reply has no error, and an error message is set when the reply has
 * one or when an exception occurs.
 */
package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;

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
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@WebServlet("/modifyVmsCameraPassword")
@Deprecated
public class ModifyVmsCameraPasswordServlet extends HttpServlet {
	private Logger log = Logger.getLogger(CameraPasswordServlet.class.getName());
	@Inject private CredentialService credentialService;
	@Inject private CACommunication caCommunication;
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Enter change pass servlet");
        // The session carries the outcome messages across the redirect at the end.
        HttpSession session = request.getSession();
        InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
        InetAddress ipAddress = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "cameraIP"));
        List<CredentialDto> credentialDtos = new ArrayList<>();
        // The credential is keyed by the camera address and takes the new password from the
        // request.
        DeviceCredentialDto credentialDto = DeviceCredentialDto.forCamera(ipAddress);
        credentialDto.setPassword(RequestUtils.findParameterByName(request, "cameraNewPassword"));
        try {
            log.debug("Enter change pass servlet try block");
			credentialDtos.add(credentialDto);
			RACACommunicationJsonObjects replyObj = caCommunication.sendVmsCameraPasswordToRA(raIP, credentialDtos);
			log.debug("Value of credential dtos ----> " + credentialDtos);
			// Stored locally and reported as changed only when the RA took the change.
			if (replyObj != null && replyObj.getErrorMessage() == null) {
				// The credential is saved locally only after the RA accepted it, which keeps the
				// local copy in line with the RA.
				credentialService.setCredentials(credentialDtos);
				session.setAttribute("changeVmsPasswordSuccessMessage", "Successfully changed the Vms camera password!");
			}
            if (credentialDtos.size() == 0) {
                log.debug("VMS might not be running");
            	session.setAttribute("changeVmsPasswordErrorMessage", "VMS might not be running");
				log.debug("Sessionnn value ---> " + session.getAttribute("changeVmsPasswordErrorMessage"));
			}
            // When the RA reports an error, the page gets "VMS is not supported" while the RA's
            // own text is only logged. The success message is not set on this path.
            if (replyObj.getErrorMessage() != null)
            {
            	log.debug(replyObj.getErrorMessage());
            	session.setAttribute("changeVmsPasswordErrorMessage", "VMS is not supported");
            }
		} catch (Exception ex) {
			log.error("Could not change the VMS camera password", ex);
	        session.setAttribute("changeVmsPasswordErrorMessage", "VMS is not supported");
		}
        // The redirect is sent on every path, so the JSP shows whichever session attribute was
        // set.
        response.sendRedirect("ModifyVmsCameraPassword.jsp");
    }
}
