/*
 * Saves a username and password through CredentialService, either for one camera when a cameraIP
 * parameter is present or for a whole manufacturer otherwise. It answers with a JSON result whose
 * worked flag turns false, together with the exception message, on any failure.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.ManufacturerCredentialDto;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class CameraPasswordServlet
 */
@WebServlet("/cameraPasswordServlet")
@Deprecated
public class CameraPasswordServlet extends HttpServlet {

	private Logger log = Logger.getLogger(CameraPasswordServlet.class.getName());
	
	@Inject
	private CredentialService credentialService;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
	public CameraPasswordServlet() {
		super();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JsonObject jsonResponse = new JsonObject();
		jsonResponse.addProperty("worked", true);
		// Read outside the try because the redirect decision after it depends on whether an
		// address was given.
		String ip = RequestUtils.findParameterByName(request, "cameraIP");
		try {
			log.info("Entering Camera Password servlet");
			String username = RequestUtils.findParameterByName(request, "username");
			String password = RequestUtils.findParameterByName(request, "password");
			// A missing cameraIP, not an empty one, selects the manufacturer path; the
			// manufacturer parameter is passed to ManufacturerCredentialDto as found.
			if (ip != null) {
				DeviceCredentialDto deviceCredentialsDto = DeviceCredentialDto.forCamera(InetAddressUtils.forString(ip));
				deviceCredentialsDto.setUsername(username);
				deviceCredentialsDto.setPassword(password);
				credentialService.setCredentials(deviceCredentialsDto);
			} else {
				ManufacturerCredentialDto manufacturerCredentialDto = new ManufacturerCredentialDto(RequestUtils.findParameterByName(request, "manufacturer"));
				manufacturerCredentialDto.setUsername(username);
				manufacturerCredentialDto.setPassword(password);
				credentialService.setCredentials(manufacturerCredentialDto);
			}
		} catch(Exception ex) {
			log.error("", ex);
			jsonResponse.addProperty("worked", false);
			jsonResponse.addProperty("errorMessage", "Error - Failed to save Password");
			jsonResponse.addProperty("errorDetails", "CA: " + ex.getMessage());
		}
		response.setContentType("application/json");
		response.getWriter().print(jsonResponse);
		// Only a successful manufacturer save redirects, and only after the JSON has been printed
		// to the writer; camera saves and failures end with the JSON alone.
		if (ip == null && jsonResponse.get("worked").getAsBoolean()) response.sendRedirect("AddMultiple/CameraPasswords.jsp");
	}
}
