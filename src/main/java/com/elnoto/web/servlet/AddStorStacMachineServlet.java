/*
 * Asks the host at raIP to add the machine given by SSIP, using a login and password from the
 * form. doPost checks the login, encrypts the password with CACommunication.encryptPassword, and
 * sends one space-separated text command through sendCommandToRA. The reply string is mapped to a
 * JSON result with worked, errorMessage and errorDetails. Requests whose referer contains
 * StorStac.jsp receive that JSON; others are redirected to ModifyStorStacAddresses.jsp.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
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

@WebServlet(value = "/addstorstacmachine")
public class AddStorStacMachineServlet extends HttpServlet {
    private static Logger log = Logger.getLogger(AddStorStacMachineServlet.class.getName());

    Boolean opFailed = false;
    boolean pingFailed = true;

    @Inject
    private CACommunication caCommunication;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("worked", true);

        try {
            InetAddress storStacToADDIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "SSIP"));
            InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, "raIP"));
            String login = RequestUtils.findParameterByName(request, "SSLogin");
            String password = RequestUtils.findParameterByName(request, "SSPass");

            // The command separates its fields with spaces, so a login containing whitespace would
            // add extra fields. A null login skips the check, and a rejected one reaches the catch
            // below as a worked=false reply.
            if (login != null && !isSingleToken(login))
                throw new IllegalArgumentException("StorStac login must not contain whitespace or control characters");

            log.debug("SETTING " + raIP);
            log.debug("TO ADD " + storStacToADDIP);
            log.debug("USERANME " + login);
            
            // Only the encrypted form of the password goes into the command, and the debug logs
            // above never print the password.
            String encryptedPass = CACommunication.encryptPassword(password);
            
            String reply = caCommunication.sendCommandToRA(raIP,
               "ADD_STORSTAC_CONNECTED" + storStacToADDIP + " " + login + " " + encryptedPass );
            
            log.debug("What was reply from " + raIP + " " + reply);
            
            // A null reply means raIP gave no answer. Only the exact text SUCCEEDED_ADD_STORSTAC
            // leaves worked true, and every other string goes through the switch below.
            if (reply == null) {
                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", "Error - The given RA did not respond");
                jsonResponse.addProperty("errorDetails", "Ensure that the server is online and that the RA installed on that machine is running properly");
            } else if (!reply.equals("SUCCEEDED_ADD_STORSTAC")) {
                String feedbackHeader;
                String feedback;

                // Three known failure codes get specific advice. Any other reply is passed through
                // with an "RA: " prefix.
                switch (reply) {
                    case "FAILED_COMMUNICATE_STORSTAC":
                        feedbackHeader = "Error - The given IP is pingable but failed to communicate";
                        feedback = "Ensure that your StorStac login information is correct";
                        break;
                    case "FAILED_PING_STORSTAC":
                        feedbackHeader = "Error - The given IP is not pingable";
                        feedback = "Ensure that all your StorStac information is correct, and that the machine you're trying to detect this StorStac from is connected to the StorStac";
                        break;
                    case "FAILED_ADD_STORSTAC":
                        feedbackHeader = "Error - Failed to add StorStac";
                        feedback = "Ensure that all your information is correct";
                        break;
                    default:
                        feedbackHeader = "Error - Failed to add StorStac";
                        feedback = "RA: " + reply;
                        break;
                }
                
                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", feedbackHeader);
                jsonResponse.addProperty("errorDetails", feedback);
            }

            if (reply != null && !reply.equals("FAILED_PING_STORSTAC"))
                pingFailed = true;

        } catch (Exception ex) {
            // Errors from address parsing, the login check, encryption or the send end here and
            // are reported with a "CA: " prefix.
            log.error("", ex);

            jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage", "Error - Failed to add StorStac");
            jsonResponse.addProperty("errorDetails", "CA: " + ex.getMessage());
        }

        // A missing referer becomes the text "null" and does not match, so the request is
        // redirected.
        if (String.valueOf(request.getHeader("referer")).contains("StorStac.jsp")) {
            response.setContentType("application/json");
            response.getWriter().print(jsonResponse);
        } else
            response.sendRedirect("ModifyStorStacAddresses.jsp");
    }

    /**
     * True when no character is whitespace or an ISO control character: "admin" passes, while "ad
     * min" and "a\tb" fail. An empty string passes, because noneMatch over no characters is true.
     */
    private static boolean isSingleToken(String value) {
        return value.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }
}
