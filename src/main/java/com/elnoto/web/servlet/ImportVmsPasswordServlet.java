/*
 * For each RA returned by the system info service, asks the CA communication layer for the device
 * credentials held by that RA's VMS. Any credential list returned is handed to the credential
 * service. An error message from an RA is stored in "addVmsPasswordErrorMessage", with later RAs
 * overwriting earlier ones. Any exception stops the loop and stores a fixed message, and the
 * request then redirects to AddMultiple/CameraPasswords.jsp.
 */
package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.cysalio.service.ServiceFactory;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ImportVmsPasswordServlet
 */
@WebServlet("/importVmsPassword")
public class ImportVmsPasswordServlet extends HttpServlet {
    /**
     * The logger is named after CameraPasswordServlet, so these entries appear under that
     * category.
     */
    private Logger log = Logger.getLogger(CameraPasswordServlet.class
            .getName());

    @Inject
    private CredentialService credentialService;

    @Inject
    private CACommunication caCommunication;

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = request.getSession();
        try {
            List<SystemInfoDto> systemInfoDtos = ServiceFactory
                    .getSystemInfoService().getSystemInfoCollection();
            for (SystemInfoDto dto : systemInfoDtos) {
                log.debug("RA: " + dto.getIpAddress());
                RACACommunicationJsonObjects replyObj = caCommunication
                        .getDeviceCredentialsFromVms(dto.getIpAddress());
                log.debug("reply object for vms password: " + replyObj);
                // A null reply throws here, and the catch below then ends processing for all
                // remaining RAs.
                List<CredentialDto> credentialDtos = replyObj.getCredentials();
                log.debug("reply object for credential dto: " + credentialDtos);
                // Credentials take precedence: the error message is read only when the list is
                // null, and an empty list is still passed on.
                if (null != credentialDtos) {
                    credentialService.setCredentials(credentialDtos);
                } else if (null != replyObj.getErrorMessage()) {
                    log.debug(replyObj.getErrorMessage());
                    session.setAttribute("addVmsPasswordErrorMessage", replyObj.getErrorMessage());
                }
            }
        } catch (Exception ex) {
            // RAs handled before the failure keep the credentials already passed to the credential
            // service.
            log.error("Could not import the VMS passwords", ex);
            session.setAttribute("addVmsPasswordErrorMessage",
                    "VMS is not supported");
        }

        response.sendRedirect("AddMultiple/CameraPasswords.jsp");
    }
}
