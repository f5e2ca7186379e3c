/*
 * Registers a network switch with an RA in answer to a form POST. It parses the switch and RA
 * addresses, port, probe type and OID groups, and also the SNMPv3 user, passwords and protocols
 * when the probe type is SNMPv3. Any SNMPv3 passwords are stored as an auth and a privacy
 * credential for the switch, and the credential list is sent to the RA. The RA is then asked to
 * add a SwitchConfigDto built from the same values. Form values are kept in the session before the
 * add and cleared after a successful one, and the outcome goes back as JSON when the referer
 * contains Switches.jsp, otherwise as a redirect.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.snmp.SnmpDefinitions;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.SnmpCredentialDto;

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

@WebServlet("/addswitch")
public class AddSwitchServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(AddSwitchServlet.class.getName());
	
	Boolean opFailed = false;
	boolean pingFailed = true;
	
	@Inject private CACommunication caCommunication;
	@Inject private CredentialService credentialService;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JsonObject jsonResponse = new JsonObject();
		// The result starts as worked=true; each failure path below calls addProperty again with
		// false, which replaces the earlier value in the Gson object, and adds errorMessage and
		// errorDetails.
		jsonResponse.addProperty("worked", true);
		try {
			String username = null;
			String authPassword = null;
			SnmpDefinitions.AuthProtocol authProtocol = null;
			SnmpDefinitions.PrivacyProtocol privacyProtocol = null;
			String privacyPassword = null;
			HttpSession session = request.getSession();
			log.debug("ARE WE GETTING TO THE SWITCH ADD POST");
			InetAddress switchIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "switchIP"));
			InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
			String switchPortString = RequestUtils.findParameterByName(request, "switchPort");
			// Enum.valueOf throws when the name matches no ProbeType constant, which sends the
			// request to the outer catch and reports the exception message as the details.
			SnmpDefinitions.ProbeType probeType = SnmpDefinitions.ProbeType.valueOf(RequestUtils.findParameterByName(request, "probeType"));
			// Joins every switchOidGroup value into one comma-separated string: values x and y
			// become "[x, y]" from Arrays.toString, then "x, y" once brackets and double quotes
			// are stripped. Brackets or quotes inside a value are stripped too; with no such
			// parameter the group is the empty string.
			String switchOidGroup = request.getParameterValues("switchOidGroup") == null ? "" : Arrays.toString(request.getParameterValues("switchOidGroup"))
			    .replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
			// Only SNMPv3 reads credentials; other probe types leave all five values null, which
			// skips credential storage and stores null protocols on the switch.
			if (probeType.equals(SnmpDefinitions.ProbeType.SNMPv3)) {
				username = RequestUtils.findParameterByName(request, "username");
				authPassword = RequestUtils.findParameterByName(request, "authPassword");
				authProtocol = SnmpDefinitions.AuthProtocol.valueOf(RequestUtils.findParameterByName(request, "authProtocol"));
				privacyProtocol = SnmpDefinitions.PrivacyProtocol.valueOf(RequestUtils.findParameterByName(request, "privacyProtocol"));
				privacyPassword = RequestUtils.findParameterByName(request, "privacyPassword");
			}
			List<CredentialDto> credentialDtos = new ArrayList<>();
			// Either password alone is enough to store both credentials, so an auth-only setup
			// still saves a privacy credential whose password is null.
			if (authPassword != null || privacyPassword != null ) {
			SnmpCredentialDto authCredential = SnmpCredentialDto.asAuth(switchIP);
			authCredential.setUsername(username);
			authCredential.setPassword(authPassword);
			
			SnmpCredentialDto privacyCredential = SnmpCredentialDto.asPrivacy(switchIP);
			privacyCredential.setUsername(username);
			privacyCredential.setPassword(privacyPassword);
			
			credentialDtos.add(authCredential);
			credentialDtos.add(privacyCredential);
			
			credentialService.setCredentials(credentialDtos);
			}
			// Runs even when no credentials were built, sending an empty list; an error in this
			// reply is only logged and does not stop the switch from being added.
			RACACommunicationJsonObjects credsReplyObj = caCommunication.sendDeviceCredentials(raIP, credentialDtos);
			if (credsReplyObj.getErrorMessage() != null) {
				log.warn(credsReplyObj.getErrorMessage());
			} else {
				log.info("Credentials sent!");
			}
			Integer switchPort  = null;
			try {
				switchPort = Integer.parseInt(switchPortString);
			} catch (Exception e){
				// port stays null when missing or not a number
			}
			String commString = RequestUtils.findParameterByName(request, "commString");
			SwitchConfigDto newSwitch = new SwitchConfigDto(switchIP);
			// A port that failed to parse is passed on as null.
			newSwitch.setPort(switchPort);
			newSwitch.setCommString(commString);
			newSwitch.setProbeType(probeType);
			newSwitch.setOidGroup(switchOidGroup);
			newSwitch.setAuthProtocol(authProtocol);
			newSwitch.setPrivacyProtocol(privacyProtocol);
			log.debug("IP " + raIP);
			log.debug("SWITCH IP " + switchIP);
			log.debug("SWITCH PORT " + switchPort);
			// The community string is masked as **** so its value never reaches the debug log;
			// null stays null.
			log.debug("SWITCH COMSTRING " + (commString != null ? "****" : null));
			
			// Saved before the RA call, so the entered values, passwords included, are in the
			// session however the call ends; the success branch removes most of them again.
			session.setAttribute("RAIP", raIP.getHostAddress());
			session.setAttribute("switchIPAddress", switchIP);
			session.setAttribute("switchPortNumber", switchPort);
			session.setAttribute("switchCommunityName", commString);
			session.setAttribute("probeType", probeType.name());
			session.setAttribute("switchOidGroup", switchOidGroup);
			session.setAttribute("username", username);
			session.setAttribute("authPassword", authPassword);
			session.setAttribute("authProtocol", authProtocol);
			session.setAttribute("privacyProtocol", privacyProtocol);
			session.setAttribute("privacyPassword", privacyPassword);
			
			RACACommunicationJsonObjects replyObj = caCommunication.addSwitchToRA(raIP, newSwitch);
			
				// A null reply is treated as the RA not answering at all.
				if (replyObj == null) {
					jsonResponse.addProperty("worked", false);
					jsonResponse.addProperty("errorMessage", "Error - The given RA did not respond");
					jsonResponse.addProperty("errorDetails", "Ensure that the server is online and that the RA installed on that machine is running properly");
				} else if (replyObj.getErrorMessage() != null) {
					String feedbackHeader;
					String feedback;
					String error = replyObj.getErrorMessage();
					// Two known RA codes get their own advice; any other code falls to default
					// with the code appended, so "X" gives the details "RA: X". The session
					// message joins header and details with no separator.
					switch(error) {
						case "FAILED_ADD_SWITCHES_WITH_PING":
							feedbackHeader = "Error - The given IP is pingable but failed to connect via SNMP";
							feedback = "Ensure that all your switch information is correct, and that the switch is registered to talk to that machine over SNMP";
							break;
						case "FAILED_ADD_SWITCHES_WITHOUT_PING":
							feedbackHeader = "Error - The given IP is not pingable";
							feedback = "Ensure that all your switch information is correct, and that the machine you're trying to detect this switch from is connected to the switch";
							break;
						default:
							feedbackHeader = "Error - Failed to add Switch";
							feedback = "RA: " + error;
					}
					session.setAttribute("addSwitchErrorMessage", feedbackHeader + feedback);
					jsonResponse.addProperty("worked", false);
					jsonResponse.addProperty("errorMessage", feedbackHeader);
					jsonResponse.addProperty("errorDetails", feedback);
				} else {	
					// Success clears the per-switch values stored above; RAIP and switchOidGroup
					// are not removed and stay in the session.
					session.removeAttribute("switchIPAddress");
					session.removeAttribute("switchPortNumber");
					session.removeAttribute("switchCommunityName");
					session.removeAttribute("probeType");
					session.removeAttribute("username");
					session.removeAttribute("authPassword");
					session.removeAttribute("authProtocol");
					session.removeAttribute("privacyProtocol");
					session.removeAttribute("privacyPassword");
				}
		} catch(Exception ex) {
			log.error("", ex);
			// Any exception in the steps above, including a parse or enum error, ends here with
			// its message prefixed "CA: ".
			jsonResponse.addProperty("worked", false);
			jsonResponse.addProperty("errorMessage", "Error - Failed to add Switch");
			jsonResponse.addProperty("errorDetails", "CA: " + ex.getMessage());
		}
		// String.valueOf turns a missing Referer header into "null", so such requests take the
		// redirect branch instead of throwing; that branch discards the JSON, leaving only the
		// session's addSwitchErrorMessage, which is set just for RA error codes.
		if (String.valueOf(request.getHeader("referer")).contains("Switches.jsp")) {
			response.setContentType("application/json");
			response.getWriter().print(jsonResponse);
		} else {
			response.sendRedirect("ModifySwitchAddresses.jsp");
		}
	}
}
