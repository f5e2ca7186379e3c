/*
 * Sends commands to RA hosts over HTTP, one command per call, on behalf of the rest of the
 * application. Every request goes through sendCommandToRA, which looks up the host's SystemInfoDto
 * by IP, targets its "/command" URI and posts the text through the injected WebUtils. Structured
 * commands are RACACommunicationJsonObjects holding a command string and a payload, serialized to
 * JSON, and their replies are parsed back into the same type. Simpler queries send a bare keyword
 * and strip a SUCCESS or REPLY prefix from the text reply. getRAReachableFlag combines a version
 * query with a direct port check on the host.
 */
package com.cysalio.communication;

import com.google.gson.JsonObject;
import com.cysalio.utils.RaCaUpdateAndSend;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.communicaton.SiteConfigOptions;
import com.elnoto.libraries.config.raconfigitems.RAConfigItem;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.log4j.Logger;

/**
 * Application scoped, so one shared instance serves all callers; the only fields are the logger
 * and injected services, so calls share no per-request state.
 */
@Default
@ApplicationScoped
public class CACommunication {

    private Logger log = Logger.getLogger(CACommunication.class.getName());

    @Inject
    private CredentialService credentialService;
    @Inject
    private OidDao oidDao;
    @Inject
    private RaCaUpdateAndSend raCaUpdateAndSend;
    /**
     * Supplies each RA's URI and port by IP; both sendCommandToRA overloads and the port check
     * depend on a record existing for the address.
     */
    @Inject
    private SystemInfoDao systemInfoDao;
    /**
     * The SecureContext.Agent qualifier makes the container inject the WebUtils bean carrying that
     * qualifier rather than an unqualified one.
     */
    @Inject @SecureContext.Agent
    private WebUtils webUtils;

    /**
     * Normal-scoped CDI beans need a non-private no-argument constructor so the container can
     * build its client proxy; dependencies arrive afterwards through field injection.
     */
    public CACommunication() {
    }

    /*
     *   Encryption and decryption functions to lessen the chances of having
     * plain text passwords floating around.
     *
     *   These functions do not provide security, but a little something to
     * lessen the odds of exposing password information.
     */
    public static String encryptPassword(String pass) {
        // Shifts every char up by one code unit, e.g. "abc" becomes "bcd". Char arithmetic wraps,
        // so U+FFFF becomes U+0000 and decryptPassword still restores it; a null argument throws
        // NullPointerException.
        char[] chars = pass.toCharArray();
        for (int k = 0; k < pass.length(); k++) {
            chars[k]++;
        }
        return new String(chars);
    }


    public static String decryptPassword(String pass) {
        // Exact inverse of encryptPassword: each char moves down by one, so decrypting an
        // encrypted string gives back the original for every input.
        char[] chars = pass.toCharArray();
        for (int k = 0; k < pass.length(); k++) {
            chars[k]--;
        }
        return new String(chars);
    }


    public String sendCommandToRA(InetAddress raIP, final String text) {
        // Both lookup failures below are logged rather than thrown, and sendURL is left null for
        // the send that follows.
        URI sendURL = null;
        try {
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(raIP);
            if (systemInfoDto == null) {
                // A missing record goes through the same catch as a database error, so both
                // produce the same log message.
                throw new InvalidParameterException();
            }
            sendURL = systemInfoDto.getURI("/command");
        } catch (URISyntaxException e) {
            log.error("Could not parse URI for IP: " + raIP, e);
        } catch (SQLException | InvalidParameterException e) {
            log.error("Could not get SystemInfo for "+raIP, e);
        }
        try {
            // No timeout is passed here, unlike the four-argument overload; a timeout becomes a
            // null return, which callers read as no reply.
            return webUtils.sendJSONToURL(text, sendURL, false);
        } catch (SocketTimeoutException ex) {
            return null;
        }
    }

    /** @deprecated use {@link #sendCommandToRA(java.net.InetAddress, java.lang.String, long, java.util.concurrent.TimeUnit)  } instead */
    @Deprecated
    public String sendCommandToRA(InetAddress ip, String text, long msTimeout) throws SocketTimeoutException {
        // msTimeout is taken as milliseconds, e.g. 2000 gives a two-second limit.
        return sendCommandToRA(ip, text, msTimeout, TimeUnit.MILLISECONDS);
    }

    public String sendCommandToRA(InetAddress ip, String text, long timeout, TimeUnit unit ) throws SocketTimeoutException {

        URI sendURL = null;
        try {
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(ip);
            if (systemInfoDto == null) {
                throw new InvalidParameterException();
            }
            sendURL = systemInfoDto.getURI("/command");
        } catch (URISyntaxException e) {
            log.error("Could not parse URI for IP: "+ip, e);
        } catch (SQLException | InvalidParameterException e) {
            log.error("Could not get SystemInfo for "+ip, e);
        }

        // Converts to whole milliseconds and narrows to int, e.g. 3 SECONDS becomes 3000; unlike
        // the two-argument form, a timeout propagates to the caller as SocketTimeoutException.
        return webUtils.sendJSONToURL(text, sendURL, false, (int) TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    public ArrayList<String> getStorStacIPs(InetAddress ip) {
        String storStacIps = sendCommandToRA(ip,"GET_STORSTAC_CONNECTED");

        ArrayList<String> IPArrayList = new ArrayList<String>();
        // Replies of length 0 or 1 count as no connections; otherwise the reply is split on single
        // spaces and each part trimmed, e.g. "x y" gives ["x", "y"].
        if (storStacIps != null && storStacIps.length() > 1) {
            for (String IP : storStacIps.split(" ")) {
                IPArrayList.add(IP.trim());
            }
        }
        return IPArrayList;
    }

    public void removeSwitchFromRA(InetAddress ip, InetAddress switchIP) {

        // Only the switch IP is set on the DTO sent; the reply is discarded, so the caller gets no
        // signal of success or failure.
        SwitchConfigDto switchToDelete = new SwitchConfigDto(switchIP);

        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("DELETE_SWITCH");
        List<SwitchConfigDto> switches = new ArrayList<SwitchConfigDto>();
        switches.add(switchToDelete);
        command.setSwitchCommObjects(switches);
        sendCommandToRA(ip, FormatUtils.toJson(command));
    }

    public RACACommunicationJsonObjects addSwitchToRA(InetAddress ip, SwitchConfigDto newSwitch) {

        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("ADD_SWITCH");
        List<SwitchConfigDto> switches = new ArrayList<SwitchConfigDto>();
        switches.add(newSwitch);
        command.setSwitchCommObjects(switches);
        String commandStr = FormatUtils.toJson(command);
        // The switch goes out as a one-element list and the raw reply is logged before parsing;
        // the parsed object is returned without checking its error message.
        String reply = sendCommandToRA(ip, commandStr);
        log.info("Reply to add: " + reply);
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        return replyObj;
    }

    public RACACommunicationJsonObjects sendDeviceCredentials( InetAddress ip, List<CredentialDto> deviceCredentialDto){
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        // The caller's credential list is sent unchanged and the parsed reply is returned
        // unchecked.
        command.setCommandString("SAVE_DEVICE_PASSWORDS");
        command.setCredentials(deviceCredentialDto);
        String commandStr = FormatUtils.toJson(command);
        String reply = sendCommandToRA(ip, commandStr);
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        return replyObj;
    }

    public RACACommunicationJsonObjects getDeviceCredentialsFromVms(InetAddress ip){
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        // Carries no payload; the credentials are expected back inside the parsed reply object.
        command.setCommandString("GET_DEVICE_PASSWORDS_FROM_VMS");
        String reply = sendCommandToRA(ip, FormatUtils.toJson(command));
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        log.debug("replyObj value in CACommunication ----> "+ replyObj);
        return replyObj;
    }

    public RACACommunicationJsonObjects sendVmsCameraPasswordToRA( InetAddress ip, List<CredentialDto> deviceCredentialDto){
        log.debug("Enter CA communication fro change password");
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        // Same flow as sendDeviceCredentials, only the command string differs.
        command.setCommandString("CHANGE_DEVICE_PASSWORDS");
        command.setCredentials(deviceCredentialDto);
        String commandStr = FormatUtils.toJson(command);
        String reply = sendCommandToRA(ip, commandStr);
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        return replyObj;
    }

    public RACACommunicationJsonObjects sendOidsToRA(InetAddress ip) {
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("SEND_OID_TABLE");
        try {
            // The whole OID table is sent on each call; a database error returns null without
            // contacting the RA.
            List<OidDto> oids = oidDao.getAllOids();
            command.setOidCommObjects(oids);
        } catch (SQLException e) {
            log.debug(e);
            return null;
        }
        String commandStr = FormatUtils.toJson(command);
        String reply = sendCommandToRA(ip, commandStr);
        log.debug("Reply to add: " + reply);
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        return replyObj;
    }

    public RACACommunicationJsonObjects sendCredentialsResetToRA(InetAddress ip) {
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("RESET_DEVICE_PASSWORDS");
        // Credentials come from credentialService rather than the caller, and this command is
        // serialized with GsonUtils' basic Gson instead of FormatUtils.toJson used by the other
        // commands.
        command.setCredentials(credentialService.collectTransferObjects());
        String commandStr = GsonUtils.getBasicGson().toJson(command);
        String reply = sendCommandToRA(ip, commandStr);
        RACACommunicationJsonObjects replyObj = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
        return replyObj;
    }

    public boolean deleteQueueObjectFromRA(InetAddress ip, QueueDto queueObjToDelete) {
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("DELETE_QUEUE_ITEM");
        command.setQueueDtoToDelete(queueObjToDelete);

        String commandStr = FormatUtils.toJson(command);
        String reply = sendCommandToRA(ip, commandStr);
        // Parsed with FormatUtils' Gson, not the GsonUtils basic Gson used by the other reply
        // parsers.
        RACACommunicationJsonObjects replyObj = FormatUtils.getGson().fromJson(reply, RACACommunicationJsonObjects.class);

        //The error message is null when there is no error,
        //so we can return true; no reply at all counts as failed.
        return replyObj != null && replyObj.getErrorMessage() == null;
    }

    public List<SwitchConfigDto> getSwitchesFromRA(InetAddress ip) {
        try {
            RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
            command.setCommandString("GET_SWITCHES");
            String reply = sendCommandToRA(ip, FormatUtils.toJson(command));
            RACACommunicationJsonObjects replyObj
                    = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
            // A missing reply object makes this getter call throw; the catch below logs it and
            // returns null, so null means the list could not be fetched.
            List<SwitchConfigDto> switchList = replyObj.getSwitchCommObjects();
            return switchList;
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    public List<DeviceConfigDto> getDevicesFromRA(InetAddress ip) {
        try {
            RACACommunicationJsonObjects command
                    = new RACACommunicationJsonObjects();
            command.setCommandString("GET_DEVICES");
            String reply = sendCommandToRA(ip, FormatUtils.toJson(command));
            RACACommunicationJsonObjects replyObj
                    = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
            // Same failure handling as getSwitchesFromRA: any exception gives null, not an empty
            // list.
            List<DeviceConfigDto> deviceList = replyObj.getDeviceCommObjects();
            return deviceList;
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    public RACACommunicationJsonObjects addDeviceToRA(InetAddress ip, DeviceConfigDto newDevice) {
        try {
            RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
            command.setCommandString("ADD_DEVICE");
            List<DeviceConfigDto> devices = new ArrayList<DeviceConfigDto>();
            devices.add(newDevice);
            command.setDeviceCommObjects(devices);
            String commandStr = FormatUtils.toJson(command);
            String reply = sendCommandToRA(ip, commandStr);
            log.debug("Reply to add: " + reply);
            RACACommunicationJsonObjects replyObj
                    = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
            // Any exception while building, sending or parsing is logged and null returned below.
            return replyObj;
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    public void removeDeviceFromRA(InetAddress ip, InetAddress deviceIP) {

        DeviceConfigDto deviceToDelete = new DeviceConfigDto(deviceIP);
        // The type is fixed to IoTDevice before sending; only the IP and this type are set on the
        // DTO, and the reply is ignored.
        deviceToDelete.setType(IoTDevice.class);
        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        command.setCommandString("DELETE_DEVICE");
        List<DeviceConfigDto> devices = new ArrayList<DeviceConfigDto>();
        devices.add(deviceToDelete);
        command.setDeviceCommObjects(devices);
        sendCommandToRA(ip, FormatUtils.toJson(command));
    }

    public Map<String, List<RAConfigItem>> getRAConfigFromRA(InetAddress ip) {
        try {

            RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
            command.setCommandString("GET_CONFIG_OPTIONS");
            String reply = sendCommandToRA(ip, FormatUtils.toJson(command));
            RACACommunicationJsonObjects replyObj
                    = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);

            // Config items are grouped under string keys; a missing reply or any other exception
            // leads to a null return below.
            Map<String, List<RAConfigItem>> raConfigMap = replyObj.getRaConfigItems();
            return raConfigMap;
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    public String sendRAConfigToRA(InetAddress ip, Map<String, List<RAConfigItem>> raConfigMap) {
        log.debug("TRYING TO SEND CONFIG TO RA?");
        try {

            RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
            command.setCommandString("SET_CONFIG_OPTIONS");
            command.setRaConfigItems(raConfigMap);

            String reply = sendCommandToRA(ip, FormatUtils.toJson(command));
            RACACommunicationJsonObjects replyObj
                    = GsonUtils.getBasicGson().fromJson(reply, RACACommunicationJsonObjects.class);
            log.debug("Reply from RA: ");
            log.debug(GsonUtils.getPrettyBasicGson().toJson(replyObj));
            // Null here means the reply held no error; the fixed text below is returned only when
            // an exception occurs, so any non-null string means failure.
            return replyObj.getErrorMessage();
        } catch (Exception e) {
            log.error("", e);
        }
        return "Could not send the config to the RA";
    }

    public List<String> getVmsLogin(InetAddress ip) {

        String loginInfo = null;
        // Plain-text command, not JSON; a reply such as "SUCCESS_GET_VMS_LOGIN u p" yields ["u",
        // "p"].
        loginInfo = this.sendCommandToRA(ip, "GET_VMS_LOGIN");
        if (loginInfo == null || loginInfo.isEmpty()
                || loginInfo.contains("FAILED_GET_VMS_LOGIN")
                || loginInfo.contains("INVALID_COMMAND")) {
            return null;
        }

        loginInfo = loginInfo.replace("SUCCESS_GET_VMS_LOGIN", "").trim();
        // After the prefix is stripped, the literal text "null" is treated like a failure reply
        // and gives null.
        if (loginInfo.equals("null")) {
            return null;
        }
        // Expects at least two space-separated tokens; only the first two are kept, in order.
        String[] loginStr = loginInfo.split(" ");
        ArrayList<String> loginList = new ArrayList<String>();
        loginList.add(loginStr[0]);
        loginList.add(loginStr[1]);
        return loginList;
    }

    public JsonObject getVmsDbLogin(InetAddress ip) {
        String loginInfo = null;
        loginInfo = this.sendCommandToRA(ip, "GET_VMS_DB_LOGIN");
        // Failure replies fall through the empty branch to an empty JsonObject, so failure gives
        // an empty object here rather than null as in getVmsLogin.
        if (loginInfo == null || loginInfo.isEmpty()
                || loginInfo.contains("FAILED_GET_VMS_DB_LOGIN")
                || loginInfo.contains("INVALID_COMMAND")) {
        }
        else {
            // A success reply is parsed whole as JSON, with no prefix to strip.
            return GsonUtils.getBasicGson().fromJson(loginInfo, JsonObject.class);
        }
        return new JsonObject();


    }

    @Deprecated
    public boolean setVmsLogin(InetAddress ip, String login, String pass) {

        if (ip == null || login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            return false;
        }
        // Login and password travel as plain text separated by single spaces; only a reply exactly
        // equal to SUCCESS_SET_VMS_LOGIN counts, and a null reply compares false.
        String vmsLoginCommand = "SET_VMS_LOGIN " + login + " " + pass;
        String reply = sendCommandToRA(ip, vmsLoginCommand);
        String correctReply = "SUCCESS_SET_VMS_LOGIN";
        return correctReply.equals(reply);
    }

    @Deprecated
    public boolean setVmsDbLogin(
            InetAddress ip, 
            String login, 
            String pass, 
            String ipAddress, 
            String port)
    {
        // Only ip, login and pass are checked; ipAddress and port are concatenated into the
        // command as given.
        if (ip == null || login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            return false;
        }
        
        String vmsLoginCommand = 
                "SET_VMS_DB_LOGIN " + login + " " + pass + " " + ipAddress + " " + port;
        String reply = sendCommandToRA(ip, vmsLoginCommand);
        String correctReply = "SUCCESS_SET_VMS_DB_LOGIN";
        
        return correctReply.equals(reply);
    }

    /**
     * Returns just the MAC as well formatted string or null if something went wrong, or the Command failed.
     */
    @Deprecated
    public String getSystemMacString(InetAddress ip)
    {
        if ( ip == null ) {
            return null;
        }
        String vmsGetMacCommand = "GET_MAC";
        String reply = null;
        try {
            // Two-second limit through the deprecated millisecond overload; a timeout is logged
            // and handled like no reply.
            reply = sendCommandToRA(ip, vmsGetMacCommand, 2000);
        } catch (SocketTimeoutException ex) {
            log.error(ex);
        }
        if ( reply == null ) {
            return null;
        }
        if ( reply.contains("SUCCESS_GET_MAC") )
        {
            return reply.replace("SUCCESS_GET_MAC", "").trim();
        }
        return null;
    }
    
    public MacAddress getSystemMac(InetAddress ip)
    {
        if ( ip == null )
        {
            return null;
        }
        
        String     reply = null;
        
        try 
        {
            // Same two-second query as getSystemMacString; the stripped, trimmed text is handed to
            // MacAddress.
            reply = sendCommandToRA(ip, "GET_MAC", 2000);
        }
        catch (SocketTimeoutException ex ) 
        {
            log.error(ex);
        }        
        
        if ( reply != null && reply.contains("SUCCESS_GET_MAC") )
            return new MacAddress(reply.replace("SUCCESS_GET_MAC", ""  ).trim());
        else
            return null;
    }

    public String getV2SerialNum(InetAddress Ip) {
        if ( Ip == null )
            return null;
        String vmsGetSerialCommand = "GET_V2_SERIAL";
        String reply = null;
        try
        {
            // Same pattern as the MAC query: two-second limit, prefix stripped on success, null on
            // timeout or any other reply.
            reply = sendCommandToRA(Ip, vmsGetSerialCommand, 2000);
        } catch (SocketTimeoutException ex) {
            log.error(ex);
        }
        if ( reply == null )
            return null;
        if ( reply.contains("SUCCESS_GET_V2_SERIAL") )
            return reply.replace("SUCCESS_GET_V2_SERIAL", "").trim();
        else
            return null;
    }

    public String decodeBase64(String toDecode) {
        // Decodes with commons-codec and reads the bytes as UTF-8, e.g. "aGk=" becomes "hi".
        return StringUtils.newStringUtf8(Base64.decodeBase64(toDecode));
    }

    public String encodeBase64(String toEncode) {
        if (toEncode == null) {
            return null;
        }
        // Inverse of decodeBase64 for UTF-8 text; null in gives null out instead of an exception.
        return Base64.encodeBase64String(StringUtils.getBytesUtf8(toEncode));
    }

    public String getRaVersionFromRA(InetAddress ip, int timeout) throws SocketTimeoutException {
        // timeout is in milliseconds; the raw reply is returned with no prefix stripped, unlike
        // the MAC and serial queries.
        return sendCommandToRA(ip, "GET_RA_VERSION", timeout);
    }

    public String getRaVersionFromRA(InetAddress ip) throws SocketTimeoutException {
        // Fixed five-second limit; getRAReachableFlag uses this overload for its probe.
        String ver = sendCommandToRA(ip, "GET_RA_VERSION", 5000);
        return ver;
    }

    public String getRaLog(InetAddress ip, String logType) {
        String logReply = "";
        try {
            // logType is appended with no separator, e.g. "X" gives "GET_RA_LOGX"; the reply may
            // take up to ten seconds.
            logReply = sendCommandToRA(ip, "GET_RA_LOG" + logType, 10000);
        } catch (SocketTimeoutException ex) {
            log.error("", ex);
        }
        // Double spaces become newlines, then runs of newlines collapse to one, e.g. "a  b\n\nc"
        // becomes "a\nb\nc".
        return logReply.replaceAll("  ", "\n").replaceAll("\n+", "\n");
    }
    
    public String getRaJsonVersion(InetAddress ip) {
        String version = null;
        try {
            version = sendCommandToRA(ip, "ASK_JSON_VERSION", 5000);
        } catch (SocketTimeoutException ex) {
            log.error("", ex);
        }
        
        // Only a reply carrying REPLY_JSON_VERSION counts; anything else, including a timeout,
        // gives null.
        if (version != null && version.contains("REPLY_JSON_VERSION")) {
            version = version.replace("REPLY_JSON_VERSION", "").trim();
        } else {
            version = null;
        }
        
        return version;
    }

    public void sendGenericConfigToRA(InetAddress ip, SiteConfigOptions config) {

        RACACommunicationJsonObjects command = new RACACommunicationJsonObjects();
        // The site config goes out under SEND_SITE_CONFIG and the reply is ignored.
        command.setSiteConfigOptions(config);
        command.setCommandString("SEND_SITE_CONFIG");
        sendCommandToRA(ip, FormatUtils.toJson(command));
    }

    public Boolean getRAReachableFlag(InetAddress ip) {

        boolean reachable = false;

        try {
            String raVer = null;
            try {
                // A timeout only leaves raVer null, so the port check below still runs.
                raVer = this.getRaVersionFromRA(ip);
            } catch (SocketTimeoutException e) {
                //do not need to parse this. just indicate that is the case.
                log.debug("SocketTimeoutException getting RAReachableFlag");
            }
            // Any non-empty reply counts as reachable; its content is not checked.
            if (raVer != null && !raVer.isEmpty()) {
                reachable = true;
            }
        } catch (Exception e) {
            // Other failures are logged and their stack trace forwarded through raCaUpdateAndSend;
            // reachable stays false.
            log.error("",e);
            //Send error stacktrace to VNN.
            raCaUpdateAndSend.sendExceptionStacktraceToVnn(FormatUtils.formatExceptionToString(e));
        }
        if (!reachable) {
            // Wasn't getting reachable from above. Try checking telnet to see if it is open.
            reachable = checkRAUpViaTelnet(ip);
        }

        return reachable;
    }

    private boolean checkRAUpViaTelnet(InetAddress ip) {
        try {
            // The port comes from the stored SystemInfo; with no record the host counts as down
            // without any probe.
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(ip);
            return systemInfoDto != null && NetworkUtils.isPortOpen(ip, systemInfoDto.getPort());
        } catch (SQLException e) {
            log.error("Could not get SystemInfo for "+ip, e);
            return false;
        }
    }
}
