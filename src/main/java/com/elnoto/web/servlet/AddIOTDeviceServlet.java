/*
 * Handles a form post that adds or updates an IoT device through the host at raIP. doPost reads
 * the request parameters and, for SNMPv3, builds auth and privacy credentials, stores them with
 * credentialService and sends them to raIP. It then builds a DeviceConfigDto and passes it to
 * addDeviceToRA. The entered values are copied into the HTTP session, and the reply sets a JSON
 * result with worked, errorMessage and errorDetails. Requests whose referer contains
 * IoTDevices.jsp receive that JSON; others are redirected to ModifyIOTDevices.jsp.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.snmp.SnmpDefinitions;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.SnmpCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@WebServlet(value = "/addiotdevice")
public class AddIOTDeviceServlet extends HttpServlet {
    private static Logger log = Logger.getLogger(AddIOTDeviceServlet.class.getName());

    Boolean opFailed = false;
    boolean pingFailed = true;

    @Inject
    private CACommunication caCommunication;
    
    @Inject
    private CredentialService credentialService;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // worked starts true and is set to false by each failure branch and by the catch, so only
        // a reply carrying device objects leaves it true.
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("worked", true);

        try {
        	
        	// These stay null unless probeType is SNMPv3, yet they are copied into newDevice and
        	// the session in every case.
        	String username = null;
        	String authPassword = null;
        	SnmpDefinitions.AuthProtocol authProtocol = null;
        	SnmpDefinitions.PrivacyProtocol privacyProtocol = null;
        	String privacyPassword = null;
        	
            HttpSession session = request.getSession();
            String deviceID = RequestUtils.findParameterByName(request, "deviceID");
            InetAddress deviceIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "deviceIP"));
            InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));

            String devicePortString = RequestUtils.findParameterByName(request, "devicePort");
            String deviceName = RequestUtils.findParameterByName(request, "deviceName");
            String deviceType = RequestUtils.findParameterByName(request, "deviceType");
            String description = RequestUtils.findParameterByName(request, "description");
            // valueOf throws for a missing or unknown probeType, and the outer catch turns that
            // into a worked=false reply before anything is sent to raIP.
            SnmpDefinitions.ProbeType probeType = SnmpDefinitions.ProbeType.valueOf(RequestUtils.findParameterByName(request, "probeType"));
            
            // Arrays.toString joins the values as "[a, b]". Stripping the brackets and double
            // quotes gives "a, b". With no deviceOidGroup values the result is empty.
            String deviceOidGroup = request.getParameterValues("deviceOidGroup") == null ? "" : Arrays.toString(request.getParameterValues("deviceOidGroup")).replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"","");
            
            // Only SNMPv3 reads the user, passwords and protocols, so for any other probe type the
            // credential list below stays empty.
            if (probeType.equals(SnmpDefinitions.ProbeType.SNMPv3)) {
            	username = RequestUtils.findParameterByName(request, "username");
                authPassword = RequestUtils.findParameterByName(request, "authPassword");
                privacyPassword = RequestUtils.findParameterByName(request, "privacyPassword");

                authProtocol = SnmpDefinitions.AuthProtocol.valueOf(RequestUtils.findParameterByName(request, "authProtocol"));
                privacyProtocol = SnmpDefinitions.PrivacyProtocol.valueOf(RequestUtils.findParameterByName(request, "privacyProtocol"));
                
                privacyPassword = RequestUtils.findParameterByName(request, "privacyPassword");
                
            }
            
            List<CredentialDto> credentialDtos = new ArrayList<>();
            
            // Both credentials are built when either password is present. Each is keyed to
            // deviceIP and shares the same username, and a null password is set as it is.
            if (authPassword != null || privacyPassword != null) {
            
             // set auth and priv
                SnmpCredentialDto authCredential = SnmpCredentialDto.asAuth(deviceIP);
                authCredential.setUsername(username);
                authCredential.setPassword(authPassword);
                SnmpCredentialDto privacyCredential = SnmpCredentialDto.asPrivacy(deviceIP);
                privacyCredential.setUsername(username);
                privacyCredential.setPassword(privacyPassword);
                credentialDtos.add(authCredential);
                credentialDtos.add(privacyCredential);
                credentialService.setCredentials(credentialDtos);
            }
            
            
            // The list is sent even when it is empty. An error in the reply is only logged, so a
            // credential failure does not stop the device from being added.
            RACACommunicationJsonObjects credsReplyObj = caCommunication.sendDeviceCredentials(raIP, credentialDtos);
            
            if (credsReplyObj.getErrorMessage() != null) {
            	 log.warn(credsReplyObj.getErrorMessage());
            }
            else {
            	log.info("Credentials sent!");
            }
            
            // A missing or non-numeric devicePort leaves the port null instead of failing the
            // request: "161" gives 161, and "abc" gives null.
            Integer deviceSnmpPort = null;
            try {
                deviceSnmpPort = Integer.parseInt(devicePortString);
            } catch (Exception e) {
            }
            
            String commString = RequestUtils.findParameterByName(request, "commString");

            // A PING probe carries no SNMP settings, so the port, community string and OID group
            // are cleared, overriding whatever the form sent.
            if (probeType.equals(SnmpDefinitions.ProbeType.PING)) {
                deviceSnmpPort = null;
                commString = "";
                deviceOidGroup = "";
            }

            DeviceConfigDto newDevice = new DeviceConfigDto();
            // An empty or absent deviceID creates a DTO with no id. A value such as "42" is parsed
            // to 42, and a non-numeric one throws into the outer catch.
            if (deviceID != null && deviceID.length() > 0)
                newDevice = new DeviceConfigDto(Long.parseLong(deviceID));
            newDevice.setIp(deviceIP);
            newDevice.setType(IoTDevice.class);
            newDevice.setDeviceName(deviceName);
            newDevice.setOidGroup(deviceOidGroup);
            newDevice.setDeviceType(deviceType);
            newDevice.setSnmpPort(deviceSnmpPort);
            newDevice.setDescription(description);
            newDevice.setProbeType(probeType);
            newDevice.setCommString(commString);
            newDevice.setAuthProtocol(authProtocol);
            newDevice.setPrivacyProtocol(privacyProtocol);
           

            // The session values are written before the add call, so they are present whatever the
            // outcome. The success branch below removes the credential-related ones.
            session.setAttribute("deviceIPAddress", deviceIP);
            session.setAttribute("deviceName", deviceName);
            session.setAttribute("deviceSnmpPortNumber", deviceSnmpPort);
            session.setAttribute("deviceCommunityName", commString);
            session.setAttribute("deviceType", deviceType);
            session.setAttribute("probeType", probeType.name());
            session.setAttribute("description", description);
            session.setAttribute("deviceOidGroup", deviceOidGroup);
            session.setAttribute("username",username); 
            session.setAttribute("authProtocol",authProtocol);
            session.setAttribute("privacyProtocol",privacyProtocol);

            
            // A null reply means raIP gave no answer. Otherwise an error message takes precedence
            // over device objects when both are set.
            RACACommunicationJsonObjects replyObj = caCommunication.addDeviceToRA(raIP, newDevice);

            if (replyObj == null) {
                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", "Error - The given RA did not respond");
                jsonResponse.addProperty("errorDetails", "Ensure that the server is online and that the RA installed on that machine is running properly");
            } else if (replyObj.getErrorMessage() != null) {
                String error = replyObj.getErrorMessage();
                String feedbackHeader;
                String feedback;

                // Two known error codes get specific advice. Any other text is passed through
                // after an "RA: " prefix, so "TIMEOUT" would become "RA: TIMEOUT".
                switch (error) {
                    case "FAILED_ADD_DEVICES_WITH_PING":
                        feedbackHeader = "Error - The given IP is pingable but failed to connect via SNMP";
                        feedback = "Ensure that all your device information is correct, and that the device is registered to talk to that machine over SNMP";
                        break;
                    case "FAILED_ADD_DEVICES_WITHOUT_PING":
                        feedbackHeader = "Error - The given IP is not pingable";
                        feedback = "Ensure that all your device information is correct, and that the machine you're trying to detect this device from is connected to the device";
                        break;
                    default:
                        feedbackHeader = "Error - Failed to add IoT Device";
                        feedback = "RA: " + error;
                        break;
                }

                // For the session copy the header and the details are joined with no separator,
                // while the JSON keeps them in separate fields.
                session.setAttribute("addDeviceErrorMessage", feedbackHeader + feedback);

                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", feedbackHeader);
                jsonResponse.addProperty("errorDetails", feedback);
            } else if (replyObj.getDeviceCommObjects() != null) {
                jsonResponse.addProperty("worked", true);
             
                // On success the SNMPv3 user and protocol values are dropped from the session, and
                // the other device fields stay.
                session.removeAttribute("username");
                session.removeAttribute("authPassword");
                session.removeAttribute("authProtocol");
                session.removeAttribute("privacyProtocol");
                session.removeAttribute("privacyPassword");
                
            } else {
                // A reply with neither an error nor device objects means the device was not added.
                session.setAttribute("addDeviceErrorMessage", "Error adding a device: Enter a valid IP Address");
                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", "Error adding a device: Enter a valid IP Address");
            }
        } catch (Exception ex) {
            // A failure in parsing, credential storage or either call ends here, and the exception
            // message is reported after a "CA: " prefix.
            log.error("", ex);

            jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage", "Error - Failed to add IoT Device");
            jsonResponse.addProperty("errorDetails", "CA: " + ex.getMessage());
        }

        // String.valueOf turns a missing referer into the text "null", which does not match, so
        // such requests are redirected instead of getting JSON.
        if (String.valueOf(request.getHeader("referer")).contains("IoTDevices.jsp")) {
            response.setContentType("application/json");
            response.getWriter().print(jsonResponse);
        } else
            response.sendRedirect("ModifyIOTDevices.jsp");
    }
}
