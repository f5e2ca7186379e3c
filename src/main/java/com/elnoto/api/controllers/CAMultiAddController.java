/*
 * Servlet at /addMultiple that forwards device requests to an RA's device controller through the
 * agent-context WebUtils and returns the RA's JsonResponse. addIoTDevice passes the validated
 * request through unchanged. addMobotixCamera also saves the camera credentials on this side once
 * the RA accepts the camera. deleteDevice sends a DeviceJson holding a device built from the id
 * that DeleteCommand.validate parses.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.DeviceJson;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;

@WebServlet("/addMultiple")
public class CAMultiAddController extends MultiAddController {

	/**
	 * Controller name on the RA side; each call passes its own action name beside it.
	 */
	private static final String RA_DEVICE_CONTROLLER = "device";

	@Inject
	private Logger log;

	@Inject
	private CredentialService credentialService;

	@Inject
	@SecureContext.Agent
	private WebUtils webUtils;

	@Api
	public JsonResponse addIoTDevice(IoTDeviceCommand cmd) {
		// A reply that is not a JsonResponse fails at run time with ClassCastException.
		return webUtils.httpPostForNewApi(cmd.getRaServerAddress(), RA_DEVICE_CONTROLLER,
				"addIoTDevice", cmd.validatedRequest);
	}

	@Api
	public JsonResponse addMobotixCamera(MobotixCommand cmd) {
		JsonResponse response = webUtils.httpPostForNewApi(cmd.getRaServerAddress(), RA_DEVICE_CONTROLLER,
				"addMobotixCamera", cmd.validatedRequest);
		// Credentials are saved only after the RA reports success. A save failure turns the reply
		// into an error saying the camera is on the RA but its credentials are not backed up.
		if (response.getWorked()) {
			try {
				credentialService.setCredentials(cmd.getCredentials());
			} catch (Exception e) {
				response.setError("Issue saving credentials",
						"Successfully saved Mobotix Camera to RA, but failed to backup credentials to CA");
			}
		}
		return response;
	}

	@Api
	public JsonResponse deleteDevice(DeleteCommand cmd) {
		// The RA receives a DeviceJson holding only the device built from the parsed id.
		DeviceJson request = new DeviceJson();
		request.addDeviceDto(cmd.getDevice());
		return webUtils.httpPostForNewApi(cmd.getRaServerAddress(), RA_DEVICE_CONTROLLER,
				"deleteDevice", request);
	}

	public static class DeleteCommand extends MultiAddCommand {
		private DeviceConfigDto device;

		public DeviceConfigDto getDevice() {
			return device;
		}
		
		@Override
		public void validate() { 
			// The parent's validation runs first, then "id" is parsed. For example "17" gives
			// DeviceConfigDto(17), while a missing or non-numeric id makes parseLong throw
			// NumberFormatException, rethrown as IllegalArgumentException.
			super.validate();
			try {
				device = new DeviceConfigDto(Long.parseLong(getParameter("id")));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Unable to validate device id", e);
			}
		}
	}
}
