/*
 * Servlet at /send whose fullSendStatus returns RaCaUpdateAndSend's current percentage as the
 * property percentComplete.
 */
package com.elnoto.api.controllers;

import com.cysalio.utils.RaCaUpdateAndSend;
import com.elnoto.api.json.JsonResponse;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = { "/send" })
public class CASendController extends Controller {
	@Inject
	private RaCaUpdateAndSend raCaUpdateAndSend;

	@Api
	public SendStatusJson fullSendStatus() {
		SendStatusJson response = new SendStatusJson();
		response.setCompletionPercentage(raCaUpdateAndSend.getCurrentPercentage());
		return response;
	}

	// JsonResponse with a single added property holding the progress.
	public static class SendStatusJson extends JsonResponse {
		public void setCompletionPercentage(Integer percentage) {
			addProperty("percentComplete", percentage);
		}
	}
}
