/*
 * Sends an edited RA configuration to an RA and redirects to raconfig.jsp. doPost takes the map of
 * config items that an earlier request stored in the session under RAConfigItems, and replaces
 * each item's new value with the form field named by that item's generated HTML id. It then sends
 * the whole map to the RA at the RAIP address. The RA's reply, or a fixed failure text, goes into
 * a static field that getRAMessage hands out once. That field is shared by every request and
 * session.
 */
package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.elnoto.libraries.config.raconfigitems.RAConfigItem;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/sendRAConfig")
public class SendRAConfigServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(SendRAConfigServlet.class.getName());
	@Inject private CACommunication caCommunication;

	public static final String PARAM_FOR_CONFIG_OBJECTS="RAConfigItems";
	public static final String RAIP = "RAIP";
	
	/**
	 * There is one value per loaded class, not per user; each post overwrites it.
	 */
	private static String STATIC_RA_ERROR;
	
	/**
	 * Returns the last RA reply and clears it.
	 */
	public static String getRAMessage()
	{
		if (STATIC_RA_ERROR == null)
			return null;
		String msg = STATIC_RA_ERROR;
		STATIC_RA_ERROR = null;
		return msg;
	}
	 public static void main(String[] args) {
		 String s = "";
		 log.debug(s.isEmpty());
	 }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try { 
        	InetAddress raIP = InetAddressUtils.forString(RequestUtils.findParameterByName(request, RAIP));
        	log.debug("RA IP: " + raIP);
        	@SuppressWarnings("unchecked")
			Map<String, List<RAConfigItem>> raConfigMap = (Map<String, List<RAConfigItem>>) request.getSession().getAttribute(
            		PARAM_FOR_CONFIG_OBJECTS);
        	log.debug(GsonUtils.getPrettyBasicGson().toJson(raConfigMap));
        	
        	List<RAConfigItem> raConfigItemFullList = new ArrayList<>();
        	// The flattened list holds the same item objects as the map, so the values set below
        	// change the map that is sent to the RA.
        	for (List<RAConfigItem> itemList : raConfigMap.values()) {
        		raConfigItemFullList.addAll(itemList);
        	}
        	
        	for (RAConfigItem item : raConfigItemFullList) {
        		log.debug("Setting Val for : " + item.getConfigName());
        		log.debug("Val1: " + item.getNewValue());
        		// Every item is overwritten from the request, including items whose field the page
        		// did not send.
        		item.setNewValue(RequestUtils.findParameterByName(request, item.generateHtmlID()));
        		log.debug("Val2: " + item.getNewValue());
        		if (item.getNewValue() != null)
        			log.debug("LENGTH OF '" + item.getNewValue() + "' IS " + item.getNewValue().length() + " is it empty? " + item.getNewValue().isEmpty());
        	}
        	
        	log.debug("");
        	log.debug("UpdatedMap After Reading from page");
        	log.debug(GsonUtils.getPrettyBasicGson().toJson(raConfigMap));
        	log.debug("SENDING CONFIG TO RA");
        	// The whole map is sent, with its groups intact, not the flattened list.
        	String raReply = caCommunication.sendRAConfigToRA(raIP, raConfigMap);
            // On an exception, this line is skipped and the catch stores the failure instead.
            STATIC_RA_ERROR = raReply;
    	} catch(Exception ex) {
    		log.error("", ex);
    		// The page sees this fixed text instead of the exception, which is only logged.
    		STATIC_RA_ERROR = "Could not send the config to the RA";
    	}
        response.sendRedirect("raconfig.jsp");
    }
}
