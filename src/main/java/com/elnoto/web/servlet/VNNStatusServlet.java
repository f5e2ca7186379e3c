/*
 * Probes three HTTP endpoints in turn and reports each one as a JSON object: the VNN upload path
 * built from the configured VNN address, a public internet test service, and a fixed proxy host.
 * Each probe uses the same timeout. A result of -1 marks a call that failed, and any other value
 * is reported as the status code. The three results are combined into one JSON reply.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CAUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class VNNStatusServlet
 */
@WebServlet("/getVNNStatus")
public class VNNStatusServlet extends HttpServlet {
	private static Logger log = LogManager.getLogger(VNNStatusServlet.class.getName());
	/**
	 * 10 seconds converted to 10000 milliseconds, shared by all three probes.
	 */
	private static final int STATUS_CODE_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

	@Inject
	private CAUtils caUtils;
	@Inject @SecureContext.Cloud 
	private WebUtils webUtils;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JsonObject jsonResponse = new JsonObject();
		JsonObject vnnJson = new JsonObject();
		JsonObject internetJson = new JsonObject();
		JsonObject proxy1Json = new JsonObject();
		
		String vnnIP = caUtils.getVNNIP();
		String INTERNET_URL = "http://httpbin.org";
		String PROXY1_URL = "http://proxy1.company.example";
		
		// The VNN address is joined directly onto the path, so it must already carry the scheme
		// for the URL to be usable.
		int vnnStatus = webUtils.getStatusCode(vnnIP + "/rest/systemconfig/upload", STATUS_CODE_TIMEOUT);
		int internetStatus = webUtils.getStatusCode(INTERNET_URL + "/post", STATUS_CODE_TIMEOUT);
		int proxy1Status = webUtils.getStatusCode(PROXY1_URL, STATUS_CODE_TIMEOUT);

		// Connects to the VNN
		if (vnnStatus == -1) {
			vnnJson.addProperty("worked", false);
			vnnJson.addProperty("message", "Error: Could not complete Http call to " + vnnIP);
		} else {
			vnnJson.addProperty("worked", true);
			vnnJson.addProperty("statusCode", vnnStatus);
		}
		// Connects to the Internet
		if (internetStatus == -1) {
			internetJson.addProperty("worked", false);
			internetJson.addProperty("message", "Error: Could not reach the internet");
		} else {
			internetJson.addProperty("worked", true);
			internetJson.addProperty("statusCode", internetStatus);
		}
		// Connects to Proxy1
		if(proxy1Status == -1) {
			proxy1Json.addProperty("worked", false);
			proxy1Json.addProperty("message", "Error: Could not reach Vendor Proxy server");
		} else {
			proxy1Json.addProperty("worked", true);
			proxy1Json.addProperty("statusCode", proxy1Status);
		}
		
		// Resulting shape, for example
		// {"vnn":{"worked":true,"statusCode":200},"internet":{...},"proxy1":{...}}.
		jsonResponse.add("vnn", vnnJson);
		jsonResponse.add("internet", internetJson);
		jsonResponse.add("proxy1", proxy1Json);

		response.setContentType("application/json");
		// Gson's toString renders the object as compact JSON text.
		response.getWriter().print(jsonResponse);
	}

}
