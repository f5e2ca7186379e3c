/*
 * Servlet at /password that stores and removes credentials through CredentialService and asks
 * every RA to reset its credentials. Add actions build a CredentialDto from the command, either
 * per camera IP, per manufacturer, or a default for the Camera class, then store it with
 * storeCredential and destroy the command's password. Delete actions build a CredentialDto.Key
 * from one identifier with the camera, manufacturer or default prefix. pushBackups walks every
 * stored RA and reports which ones failed.
 */
package com.elnoto.api.controllers;

import com.cysalio.communication.CACommunication;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;
import com.elnoto.v2.libraries.jsonobjects.communication.DefaultCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.ManufacturerCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.UnknownHostException;
import java.security.KeyStore;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.security.auth.DestroyFailedException;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;

/**
 * Controller for password calls
 */
@WebServlet("/password")
public class CAPasswordController extends Controller {

	@Inject
	private Logger log;

	@Inject
	private CredentialService credentialService;

	@Inject
	private CACommunication communication;

	@Inject
	private SystemInfoDao systemInfoDao;
	
	@Inject
	@SecureContext.Agent
	private WebUtils webUtils;

	@Api
	public JsonResponse addCameraPassword(CameraCommand cmd) {
		// storeCredential catches every Exception, so once the credential is built, the password
		// is destroyed whether or not the save worked.
		JsonResponse response = storeCredential(cmd.getCredential());
		cmd.destroyPassword();
		return response;
	}

	@Api
	public JsonResponse addManufacturerPassword(ManufacturerCommand cmd) {
		JsonResponse response = storeCredential(cmd.getCredential());
		cmd.destroyPassword();
		return response;
	}

	@Api
	public JsonResponse addDefaultCameraPassword(DefaultPasswordCommand cmd) {
		JsonResponse response = storeCredential(cmd.getCameraCredential());
		cmd.destroyPassword();
		return response;
	}

	/**
	 * The reply is a plain JsonResponse; nothing returned by removeCredentials is reflected in it.
	 */
	@Api
	public JsonResponse deleteCameraPassword(DeleteCommand cmd) {
		JsonResponse response = new JsonResponse();
		credentialService.removeCredentials(cmd.getCameraKey());
		return response;
	}

	@Api
	public JsonResponse deleteManufacturerPassword(DeleteCommand cmd) {
		JsonResponse response = new JsonResponse();
		credentialService.removeCredentials(cmd.getManufacturerKey());
		return response;
	}

	@Api
	public JsonResponse deleteDefaultPassword(DeleteCommand cmd) {
		JsonResponse response = new JsonResponse();
		credentialService.removeCredentials(cmd.getDefaultKey());
		return response;
	}

	@Api
	public JsonResponse pushBackups() {
		JsonResponse response = new JsonResponse();
		try {
			List<String> failedRas = new ArrayList<String>();
			// One reset request goes to each RA row, sent by its IP address and reported by its
			// system name.
			for (SystemInfoDto raInfo : systemInfoDao.queryForAll()) {
				RACACommunicationJsonObjects raResponse = communication.sendCredentialsResetToRA(raInfo.getIpAddress());
				// an RA that can't be reached gives no reply object
				if (raResponse == null || raResponse.getErrorMessage() != null) {
					failedRas.add(raInfo.getSystemName());
				}
			}
			if (failedRas.size() > 0) {
				log.error(failedRas.size() + " RAs failed to process credential backup");
				// A second query counts all RAs. With 3 RAs and 1 failure, the reply names that
				// RA; with all 3 failing, it gives the general error.
				if (failedRas.size() == systemInfoDao.countOf()) {
					response.setError("Error - Failed to push credential backups");
				} else {
					response.setError("Error - Some RAs failed to store backup",
							"The following RAs failed to update credentials: " + failedRas);
				}
			}
		} catch (SQLException e) {
			// A database failure leaves nothing sent and turns the reply into an error carrying
			// the exception message.
			log.error("Could not retrieve RA Addresses from the database", e);
			response.setError("Error - Could not retrieve RA Addresses", e.getMessage());
		}
		return response;
	}

	/**
	 * Turns any Exception from setCredentials into an error reply carrying its message, so callers
	 * always get a response.
	 */
	private JsonResponse storeCredential(CredentialDto credential) {
		JsonResponse response = new JsonResponse();
		try {
			credentialService.setCredentials(credential);
		} catch (Exception e) {
			log.error("Exception storing credentials", e);
			response.setError("Failed to save credentials", e.getMessage());
		}
		return response;
	}

	/**
	 * The password is kept in a KeyStore.PasswordProtection so destroyPassword can clear it. After
	 * that, getPassword throws IllegalStateException, so the credential must be built first.
	 */
	static class PasswordCommand extends Controller.Command {
		@Validation
		private String username;
		@Validation
		private KeyStore.PasswordProtection password;

		String getUsername() {
			return username;
		}

		char[] getPassword() {
			return password.getPassword();
		}

		/**
		 * A DestroyFailedException is only logged and does not fail the request.
		 */
		void destroyPassword() {
			try {
				password.destroy();
			} catch (DestroyFailedException e) {
				log.warn("Failed to destroy password", e);
			}
		}
	}

	static class CameraCommand extends PasswordCommand {
		@Validation
		private String cameraIP;

		/**
		 * Parses cameraIP through InetAddressUtils. An unknown host is logged and gives null, and
		 * getCredential then passes that null to DeviceCredentialDto.
		 */
		@Validation
		private Camera getCamera() {
			try {
				return new Camera(InetAddressUtils.forString(cameraIP));
			} catch (UnknownHostException e) {
				log.error("Unknown Host trying to build Camera", e);
				return null;
			}
		}

		CredentialDto getCredential() {
			DeviceCredentialDto deviceCredentials = new DeviceCredentialDto(getCamera());
			deviceCredentials.setUsername(getUsername());
			deviceCredentials.setPassword(getPassword());
			return deviceCredentials;
		}
	}

	static class ManufacturerCommand extends PasswordCommand {
		@Validation
		private String manufacturer;

		CredentialDto getCredential() {
			ManufacturerCredentialDto manufacturerCredentials = new ManufacturerCredentialDto(manufacturer);
			manufacturerCredentials.setUsername(getUsername());
			manufacturerCredentials.setPassword(getPassword());
			return manufacturerCredentials;
		}
	}

	static class DefaultPasswordCommand extends PasswordCommand {

		/**
		 * A default credential is keyed by the Camera class instead of a specific address.
		 */
		CredentialDto getCameraCredential() {
			DefaultCredentialDto defaultCredentialDto = new DefaultCredentialDto(Camera.class);
			defaultCredentialDto.setUsername(getUsername());
			defaultCredentialDto.setPassword(getPassword());
			return defaultCredentialDto;
		}
	}

	/**
	 * The same identifier is read by all three delete actions; only the prefix of the key changes,
	 * e.g. "x" gives Key(CAMERA, "x") for a camera.
	 */
	static class DeleteCommand extends Controller.Command {
		@Validation
		private String identifier;

		public CredentialDto.Key getCameraKey() {
			return new CredentialDto.Key(CredentialPrefix.CAMERA, identifier);
		}
		
		public CredentialDto.Key getManufacturerKey() {
			return new CredentialDto.Key(CredentialPrefix.MANUFACTURER, identifier);
		}
		
		public CredentialDto.Key getDefaultKey() {
			return new CredentialDto.Key(CredentialPrefix.DEFAULT, identifier);
		}
	}
}
