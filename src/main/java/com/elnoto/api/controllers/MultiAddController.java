package com.elnoto.api.controllers;

import com.elnoto.api.json.ElnotoJson;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the controllers that add devices on an RA: each command names the RA ("raServerAddress").
 */
public abstract class MultiAddController extends Controller {

	public static class MultiAddCommand extends Controller.Command<ElnotoJson> {
		@Validation
		private String raServerAddress;

		public String getRaServerAddress() {
			return raServerAddress;
		}
	}

	/** The request is forwarded to the RA as it came. */
	public static class IoTDeviceCommand extends MultiAddCommand {
	}

	public static class MobotixCommand extends MultiAddCommand {
		private static final String CREDENTIALS = "credentials";

		/** The "credentials" array; each element is read as the CredentialDto class its "type" names. */
		public List<CredentialDto> getCredentials() {
			List<CredentialDto> credentials = new ArrayList<>();
			if (validatedRequest.has(CREDENTIALS)) {
				for (JsonElement element : validatedRequest.get(CREDENTIALS).getAsJsonArray()) {
					credentials.add(GsonUtils.getBasicGson().fromJson(element, CredentialDto.class));
				}
			}
			return credentials;
		}
	}
}
