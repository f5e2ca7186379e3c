/*
 * Servlet at /secureMode that manages secure socket settings. activation turns SSL on or saves the
 * off setting and reports the stored flag, setSubjectName stores the given subject name, and
 * remoteAccess flips the remote access flag on each call.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.JsonResponse;
import com.elnoto.api.json.SecureModeActiveJson;
import com.elnoto.config.ConfigService;
import com.elnoto.security.SSLService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;

@WebServlet("/secureMode")
public class SecureModeController extends Controller {

	@Inject
	private ConfigService configService;
	@Inject
	private SSLService sslService;
	@Inject
	private Logger log;

	/**
	 * Switching on, SSL is started before the flag is saved, so a start failure leaves the setting unchanged.
	 * The reply always reports the stored value.
	 */
	@Api
	public JsonResponse activation(SecureModeActivateCommand cmd) {
		// When the request has no active field, nothing changes and the call only reports the
		// current setting.
		if (cmd.hasActive()) {
			try {
				// Turning the mode off only saves the flag; sslService is not called.
				if (cmd.getActive()) {
					sslService.start();
				}
				configService.setSecureSockets(cmd.getActive());
			} catch (IOException e) {
				// The failure is only logged, so the reply carries no error, just the unchanged
				// flag.
				log.error("Error starting SSL", e);
			}
		}
		SecureModeActiveJson response = new SecureModeActiveJson();
		response.setActive(configService.isSecureSockets());
		return response;
	}

	@Api
	public JsonResponse setSubjectName(SecureModeSubjectNameCommand cmd) {
		configService.setSubjectName(cmd.subjectName);
		return new JsonResponse();
	}

	@Api
	public JsonResponse remoteAccess() {
		// Not idempotent: the first call turns false into true and the next call turns it back.
		configService.setRemoteAccess(!configService.isRemoteAccess());
		return new JsonResponse();
	}

	/**
	 * Reads from the validated SecureModeActiveJson. hasActive tells a missing field apart from
	 * false.
	 */
	public static class SecureModeActivateCommand extends Controller.Command<SecureModeActiveJson> {
		public boolean getActive() {
			return validatedRequest.getActive();
		}

		public boolean hasActive() {
			return validatedRequest.hasActive();
		}
	}

	public static class SecureModeSubjectNameCommand extends Controller.Command {
		@Validation
		public String subjectName;
	}
}
