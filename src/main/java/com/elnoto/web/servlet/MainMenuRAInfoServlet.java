/*
 * Reports the status of the RA named by "raIP" as one JSON object. It first asks the RA for its
 * version with a two-second timeout. Only a non-blank version leads to the further queries:
 * switches, IoT devices and Mobotix cameras through the RA's new API, and StorStac addresses. A
 * ping result is recorded separately, and each list is sent as a JSON string that stays "[]" when
 * its query was skipped or failed.
 */
package com.elnoto.web.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cysalio.communication.CACommunication;
import com.elnoto.api.json.DeviceListJson;
import com.elnoto.api.json.ElnotoJson;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/getRAInfo")
public class MainMenuRAInfoServlet extends HttpServlet {

    @Inject
    private CACommunication caCommunication;

    @Inject
    private Logger log;

    @Inject
    private SystemInfoDao systemInfoDao;

    @SecureContext.Agent
    @Inject
    private WebUtils webUtils;

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws IOException {
        Gson gson = new Gson();
        JsonObject jsonResponse = new JsonObject();
        // "worked" is never changed after this, so it does not reflect whether the RA answered.
        jsonResponse.addProperty("worked", true);
        boolean didWeGetAVersion = false;
        boolean pingSucceeded = false;
        // Every list starts empty, so each field still serialises to "[]" when its query is
        // skipped.
        List<SwitchConfigDto> switchList = new ArrayList<>();
        // This list of devices are those that implement com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
        // Mobotix cameras are listed separately.
        List<DeviceConfigDto> deviceList = new ArrayList<>();
        List<DeviceConfigDto> mobotixList = new ArrayList<>();
        List<String> storStacList = new ArrayList<>();
        try {
            // An UnknownHostException here skips both the RA queries and the ping, leaving "raUp"
            // and "hostUp" false.
            InetAddress raIP = InetAddressUtils.forString(RequestUtils
                    .findParameterByName(request, "raIP"));

            try {
                // Checking the RA by streaming the RA version using the socket
                // time
                // out set at 2 seconds.
                String ver = caCommunication.getRaVersionFromRA(raIP, 2000);
                log.info("EDITRA: Ver value: " + raIP + " " + ver);
                // A null or blank version counts as the RA being down, and the remaining queries
                // are skipped.
                if (!(ver == null || ver.trim().isEmpty())) {
                    didWeGetAVersion = true;
                    // The stored record supplies the base URI for the new-API calls; an
                    // SQLException here is caught below.
                    SystemInfoDto systemInfo = systemInfoDao.get(raIP);
                    URI raURI = systemInfo.getURI();
                    switchList = caCommunication.getSwitchesFromRA(raIP);
                    DeviceListJson deviceListRequest = new DeviceListJson();
                    deviceListRequest.setType(IoTDevice.class);
                    // The same request object is reused with its type changed below, so these two
                    // calls must stay in sequence.
                    ElnotoJson deviceListResponse = webUtils.httpPostForNewApi(raURI, "device", "listDeviceDtos", deviceListRequest);
                    // The device list is only taken from a DeviceListJson that reports success and
                    // has a list; otherwise the response is logged and the list stays empty.
                    if (deviceListResponse instanceof DeviceListJson && ((DeviceListJson) deviceListResponse).getWorked() && ((DeviceListJson) deviceListResponse)
                            .hasDeviceList()) {
                        //success
                        log.debug("got iot devices: " + ((DeviceListJson) deviceListResponse).listDeviceDtos());
                        deviceList = ((DeviceListJson) deviceListResponse).listDeviceDtos();
                    } else {
                        log.error("Response issue: " + deviceListResponse);
                    }
                    deviceListRequest.setType(MobotixCamera.class);
                    deviceListResponse = webUtils.httpPostForNewApi(raURI, "device", "listDeviceDtos", deviceListRequest);
                    if (deviceListResponse instanceof DeviceListJson && ((DeviceListJson) deviceListResponse).getWorked() && ((DeviceListJson) deviceListResponse)
                            .hasDeviceList()) {
                        //success
                        log.debug("got mobotix devices: " + ((DeviceListJson) deviceListResponse).listDeviceDtos());
                        mobotixList = ((DeviceListJson) deviceListResponse).listDeviceDtos();
                    } else {
                        log.error("Response issue: " + deviceListResponse);
                    }
                    storStacList = caCommunication.getStorStacIPs(raIP);
                }

            } catch (SocketTimeoutException ex) {
                log.info("timeout getting RA version from " + raIP, ex);
                // Resetting the flag means a failure after a version was received still reports
                // "raUp" false. For example, an SQLException from the lookup above gives false
                // even though the RA answered.
                didWeGetAVersion = false;
            } catch (URISyntaxException e) {
                log.info("Syntax exception building uri for " + raIP, e);
                didWeGetAVersion = false;
            } catch (SQLException e) {
                log.error("Could not RA from database", e);
                didWeGetAVersion = false;

            }

            // The ping runs after the inner try, so it happens whether or not the RA answered.
            pingSucceeded = NetworkUtils.isPingable(raIP);
        } catch (UnknownHostException uhe) {
            log.error("Unknown Host", uhe);
        }

        jsonResponse.addProperty("raUp", didWeGetAVersion);
        jsonResponse.addProperty("hostUp", pingSucceeded);
        // toJson returns a string, so clients receive values such as "switches":"[]" and must
        // parse them a second time.
        jsonResponse.addProperty("switches", gson.toJson(switchList));
        jsonResponse.addProperty("devices", gson.toJson(deviceList));
        jsonResponse.addProperty("mobotixCameras", gson.toJson(mobotixList));
        jsonResponse.addProperty("storStacIPs", gson.toJson(storStacList));

        response.setContentType("application/json");
        // The JsonObject is written using its string form, which is its JSON text.
        response.getWriter().print(jsonResponse);
    }
}
