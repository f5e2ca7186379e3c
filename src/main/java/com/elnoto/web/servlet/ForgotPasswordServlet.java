/*
 * Resets a collector agent's password on a GET and mails the new one to the address given in
 * inputEmail. Mail settings, the login, and the subject, body and sender come from
 * /WEB-INF/email.properties, and the new password replaces {newPassword} in the body. The password
 * is changed before the mail is sent, so a mail failure leaves the account with a password that
 * was never delivered. No response body is written.
 */
package com.elnoto.web.servlet;

import com.cysalio.exception.CollectorAgentException;
import com.cysalio.service.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ForgotPasswordServlet
 */
@WebServlet("/forgotpassword")
public class ForgotPasswordServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(ForgotPasswordServlet.class.getName());

	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String collectorAgentEmail = request.getParameter("inputEmail");

		Properties properties = new Properties();
		// Closed by try-with-resources once loaded; an IOException while reading leaves the
		// servlet through doGet.
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/email.properties")) {
			properties.load(in);
		}
		 
		final String user=(String)properties.get("mail.user");
		final String password = (String)properties.get("mail.password");
		 
		String subject	= (String)properties.get("mail.subject");
		String body    	= (String)properties.get("mail.body");
		String from 	= (String)properties.get("mail.from");
		
		// the first 12 hex digits of a random UUID are all random
		String newPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		
		try {
			// The checked CollectorAgentException is wrapped unchecked, so a failed change ends
			// the request before any mail is built.
			ServiceFactory.getCollectorAgentService().changeCollectorAgentPassword(collectorAgentEmail, newPassword);
		} catch (CollectorAgentException ex) {
			throw new RuntimeException(ex);
		}

		// String.replace substitutes every occurrence of the placeholder, not just the first.
		body = body.replace("{newPassword}", newPassword);

		// mail.smtp.* of email.properties address the server; it logs in only when mail.smtp.auth is true
		Session session = Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Called by JavaMail only when the server needs a login; user and password are
				// final so this anonymous class can capture them.
				return new PasswordAuthentication(user, password);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			// InternetAddress.parse accepts a comma-separated list, so each address in inputEmail
			// becomes a recipient.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(collectorAgentEmail));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		} catch (MessagingException ex) {
			// Mail errors surface as a ServletException, after the password has already been
			// changed.
			throw new ServletException("Could not send the new password", ex);
		}
	}
}
