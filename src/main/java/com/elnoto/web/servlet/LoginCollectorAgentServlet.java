/*
 * Authenticates a collector agent from the "inputEmail" and "inputPassword" form fields through
 * the collector agent service. A found agent marks the session as logged in, stores the agent
 * under "logged_collector_agent" and redirects to index.jsp. Otherwise the session is marked
 * logged out and the browser returns to login.jsp with an "authenticationError" parameter. A
 * CollectorAgentException writes error text to the response body instead of redirecting.
 */
package com.elnoto.web.servlet;

import com.cysalio.exception.CollectorAgentException;
import com.cysalio.service.ServiceFactory;
import com.elnoto.db.collectoragent.CollectorAgentDto;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/logincollectoragent")
public class LoginCollectorAgentServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(LoginCollectorAgentServlet.class.getName());

    private final static String LOGGED_IN_PAGE = "index.jsp";
    private final static String LOG_IN_PAGE = "login.jsp";

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {

        // Get Request Parameter
        String inputEmail = request.getParameter("inputEmail");
        // A missing field yields null, and it is passed to the service as is.
        String inputPassword = request.getParameter("inputPassword");

        try {
            CollectorAgentDto collectorAgentDto = ServiceFactory.getCollectorAgentService().getCollectorAgent(inputEmail, inputPassword);
            if (collectorAgentDto != null) {
                // Both attributes are set on success and reset on failure, so a failed attempt
                // also logs out a session that was logged in before.
                request.getSession().setAttribute("login", true);
                request.getSession().setAttribute("logged_collector_agent", collectorAgentDto);
                response.sendRedirect(LOGGED_IN_PAGE);
            } else {
                request.getSession().setAttribute("login", false);
                request.getSession().setAttribute("logged_collector_agent", null);
                // The browser is sent to "login.jsp?authenticationError=Incorrect email/password",
                // with the value placed without URL encoding.
                response.sendRedirect(LOG_IN_PAGE + "?authenticationError" + "=Incorrect email/password");
            }
        } catch (CollectorAgentException ex) {
            // The service's exception message is appended to the text written to the response.
            response.getOutputStream().print("Error occured. Please fill all fields and login again. " + ex.getMessage());
        }

    }

}
