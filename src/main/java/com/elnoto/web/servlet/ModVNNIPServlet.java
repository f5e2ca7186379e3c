/*
 * Stores the VNN address posted to /modvnnip and echoes it back as JSON. A blank value is replaced
 * by a default address. When the database is configured, the address goes through the collector
 * agent DAO and the old vnnip.txt is deleted. After that, vnnip.txt is written with the value on
 * both paths. Any exception gives worked false plus the exception message.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.elnoto.config.CAConfigService;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.RequestUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/modvnnip")
public class ModVNNIPServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(ModVNNIPServlet.class.getName());
	@Inject private CAConfigService caConfig;
	@Inject private CollectorAgentDao dao;
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JsonObject jsonResponse = new JsonObject();
        try { 
            String vnnIp = RequestUtils.findParameterByName(request, "vnnIP");
            // Blank input falls back to the default reader address
            if (vnnIp.trim().length() <= 0) vnnIp = "https://reader.vnn.example";
            // vnnip.txt is only deleted on the database path; on the other path it is written over
            // directly.
            if (caConfig.isDBConfigured()) { 
            	dao.changeVnnIpAddress(vnnIp);
            	FileSystemUtils.DeleteFile("vnnip.txt");
            }
            FileSystemUtils.WriteTextFile("vnnip.txt", vnnIp);
            jsonResponse.addProperty("worked", true);
            jsonResponse.addProperty("vnnIP", vnnIp);
    	} catch(Exception ex) {
    		log.error("", ex);
    	    jsonResponse.addProperty("worked", false);
    	    jsonResponse.addProperty("message", "Exception: " + ex.getMessage());
    	}        
        response.setContentType("application/json");
        response.getWriter().print(jsonResponse);
    }
}
