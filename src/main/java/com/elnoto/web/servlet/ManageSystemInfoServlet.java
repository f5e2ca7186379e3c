/*
 * Adds, updates or deletes a system info record for POSTs to /managesysteminfo or
 * /systemInfo/manage, and answers with a JSON object. doPost reads the action, builds a
 * SystemInfoDto from the request parameters through fillSystemInfoFromRequest, and passes it to
 * the system info service. For ADDUPDATE it then reloads the saved record by IP address, asks the
 * RA for its MAC address and serial number through caCommunication, and saves the record again.
 * Failures in that second pass are only logged. Other failures after the action is parsed set
 * worked to false and add an errorMessage.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.cysalio.exception.SystemInfoException;
import com.cysalio.service.ServiceFactory;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.utils.InetAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet(
        urlPatterns = { 
                "/managesysteminfo",
                "/systemInfo/manage"
        })
public class ManageSystemInfoServlet extends HttpServlet {
	@Inject private Logger log;
	@Inject private CACommunication caCommunication;
	@Inject private SystemInfoDao systemInfoDao;
	// Only this exact parameter value makes allowUpdates true; any other value that is present
	// makes it false.
	private static final String ALLOW_UPDATES_TRUE = "1";
    
    // The "action" parameter must match one of these constant names exactly.
    private static enum SystemInfoAction {ADDUPDATE, DELETE;}; 

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // valueOf needs the exact constant name: "DELETE" works, but "delete" throws
        // IllegalArgumentException and a missing parameter throws NullPointerException. Both are
        // thrown before the try, so no JSON reply is written for them.
        SystemInfoAction systemInfoAction = SystemInfoAction.valueOf(request.getParameter("action"));
        
        JsonObject jsonResponse = new JsonObject();
        // worked starts true and every catch below overwrites it with false, since addProperty
        // replaces an existing member of the same name.
        jsonResponse.addProperty("worked", true);
        try { 
            // The DTO is built before the action is checked, so a DELETE also needs a resolvable
            // ipAddress and a valid osType index.
            SystemInfoDto systemInfoDto = fillSystemInfoFromRequest(request);
        	log.debug("adding new ra: " + systemInfoDto.getSystemName());
        	
        	if(SystemInfoAction.ADDUPDATE.equals(systemInfoAction)) {
                ServiceFactory.getSystemInfoService().addUpdateSytemInfo(systemInfoDto);
                // Enrich the stored entry with MAC and serial number fetched from the RA
                try {
                    // Reloading by IP address makes the MAC and serial number get applied to the
                    // record as the first save stored it, not to the copy built from the request.
                    systemInfoDto = systemInfoDao.getSystemInfo(systemInfoDto.getIpAddress());
                    MacAddress serialMac = caCommunication.getSystemMac(systemInfoDto.getIpAddress());
                    log.debug("got mac address: " + serialMac);
                    // A null result leaves the stored MAC address as it was; the serial number
                    // below follows the same rule.
                    if (serialMac != null) systemInfoDto.setMacAddress(serialMac);
                    
                    String v2Serial = caCommunication.getV2SerialNum(systemInfoDto.getIpAddress());
                    log.debug("got serial number: " + v2Serial);
                    if (v2Serial != null) systemInfoDto.setV2SerialNumber(v2Serial);
                    
                    // This second save writes the enriched record. Any error in this block is
                    // caught just below, so the reply still reports worked true.
                    ServiceFactory.getSystemInfoService().addUpdateSytemInfo(systemInfoDto);
                } catch(Exception e) {
                    log.warn("Error updating RA basic info: "+e.getMessage());
                }
            } else if(SystemInfoAction.DELETE.equals(systemInfoAction)) {
                ServiceFactory.getSystemInfoService().deleteSystemInfo(systemInfoDto);
            }
        } catch(SystemInfoException ex) {
            jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage","Error saving System Info");
            log.error("Error saving System Info", ex);
    	} catch(UnknownHostException uhe) {
    		jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage","Invalid hostname or IP address");
            log.error("Invalid hostname or IP address", uhe);
    	} catch(Exception e) {
    	    jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage","An unknown error occurred");
            log.error("An unknown error occurred", e);
    	}
        
        response.setContentType("application/json");
        response.getWriter().print(jsonResponse);
    }

    // Turns the form parameters into a DTO. A missing systemId, ipAddress or allowUpdates becomes
    // null, and a missing osType falls back to the first constant.
    private SystemInfoDto fillSystemInfoFromRequest(HttpServletRequest request) 
            throws NumberFormatException, UnknownHostException {
        String systemIdParamValue = request.getParameter("systemId");
        Integer systemId = null;
        // A blank or missing systemId gives a null id, for example "  " gives null and "12" gives
        // 12. A non-numeric value throws NumberFormatException.
        if (null != systemIdParamValue && ! "".equals(systemIdParamValue.trim())) {
            systemId = Integer.valueOf(systemIdParamValue);
        }
        String systemName = request.getParameter("systemName");
        String description = request.getParameter("description");
        InetAddress ipAddress = null;
        String ip = request.getParameter("ipAddress");
        if (ip != null) {
            ipAddress = InetAddressUtils.getByName(ip.trim());
        }

        // osType is used as a position in OsType.values(): "2" selects the third constant, and an
        // absent value selects index 0.
        int osTypeNumber = 0;
        if (request.getParameter("osType") != null) {
            osTypeNumber = Integer.parseInt(request.getParameter("osType"));
        }
        SystemInfoDto.OsType osType = SystemInfoDto.OsType.values()[osTypeNumber];
        String allowUpdatesParam = request.getParameter("allowUpdates");
        // allowUpdates has three states: null when the parameter is absent, true for "1", and
        // false for anything else.
        Boolean allowUpdates = null;
        if (allowUpdatesParam != null)
        {
        	allowUpdates=ALLOW_UPDATES_TRUE.equals(allowUpdatesParam);
        }
        
        return new SystemInfoDto(
                systemId, systemName, description, ipAddress, allowUpdates, osType);
    }

}
