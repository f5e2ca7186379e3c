/*
 * Restarts the SSL service in the background for POSTs to /secureMode/restartSSL and redirects the
 * browser to /restartssl.jsp. A one-thread executor runs the restart after a one-second sleep, so
 * the redirect can reach the browser first. Restart failures are only logged.
 */
package com.elnoto.web.servlet;

import com.elnoto.security.SSLService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/secureMode/restartSSL")
public class SecureModeRestartSSLServlet extends HttpServlet {
	@Inject private Logger log;
	@Inject private SSLService sslService;
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	// Restart after a short delay so the redirect can be sent first
    	executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					sslService.restart(true);
				} catch(Exception e) {
					log.error("Error restarting SSL", e);
				}
			}
		});
    	// shutdown does not wait. It lets the queued restart run and then releases the thread, and
    	// a new executor is made on each request.
    	executor.shutdown();
    	resp.sendRedirect("/restartssl.jsp");
	}
}
