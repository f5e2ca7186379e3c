package com.elnoto.servlet;

import com.elnoto.libraries.utils.SharedUpdateUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = { "/js/*", "/css/*" })
public class DynamicGetServlet extends HttpServlet {
	// Built once per servlet instance, so a version change needs a reload. The version is not
	// quoted, so any regex characters in it, such as dots, act as patterns.
	private Pattern pattern = Pattern.compile("^/" + SharedUpdateUtils.readCAVersionNumber());
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// strip the version prefix and map back onto the servlet path
		Matcher matcher = pattern.matcher(req.getPathInfo() == null ? "" : req.getPathInfo());
		// For example, with version 5 under /js, "/5/app.js" becomes "/js/app.js". A path without
		// the prefix stays under the servlet path.
		String correctedPath = req.getServletPath() + matcher.replaceFirst("");

		Path filePath = Paths.get(req.getServletContext().getRealPath(correctedPath));

		if(!filePath.toFile().exists()){
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		resp.setStatus(HttpServletResponse.SC_OK);
		ServletOutputStream stream = resp.getOutputStream();
		Files.copy(filePath, stream);
	}
}
