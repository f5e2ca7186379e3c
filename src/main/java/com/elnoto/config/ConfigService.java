package com.elnoto.config;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/** Agent settings kept in the config table; CAConfigService adds the CA's own. */
public abstract class ConfigService
{
    private static final Logger log = Logger.getLogger(ConfigService.class.getName());
    private static final String SECURE_SOCKETS = "secureSockets";
    private static final String SUBJECT_NAME = "subjectName";
    private static final String CUSTOM_AGENT_PARAMS = "customAgentParams";
    private static final String TRIGGERED_EVENTS = "TRIGGERED_EVENTS";

    @Inject
    private ConfigDao configDao;

    public abstract boolean isRemoteAccess();

    public abstract void setRemoteAccess(boolean remoteAccess);

    public abstract InetAddress getHostInetAddress();

    public void setSecureSockets(boolean secureSockets) {
        write(SECURE_SOCKETS, Boolean.toString(secureSockets));
    }

    public boolean isSecureSockets() {
        return Boolean.parseBoolean(read(SECURE_SOCKETS));
    }

    public void setSubjectName(String subjectName) {
        write(SUBJECT_NAME, subjectName);
    }

    /** Attributes of the key store's signing request: the subject name, by default the host address. */
    public Set<String> getCertAttributes() {
        String subjectName = read(SUBJECT_NAME);
        if (subjectName == null) {
            subjectName = getHostInetAddress().getHostAddress();
        }
        Set<String> attributes = new HashSet<>();
        attributes.add("CN=" + subjectName);
        return attributes;
    }

    /** JSON text of the custom agent parameters sent by the VNN, or null. */
    public String getCustomAgentParams() {
        return read(CUSTOM_AGENT_PARAMS);
    }

    /** The custom agent parameters as a map of texts, or null when there are none. */
    public Map<String, String> getCustomAgentParamsAsMap() {
        return readMap(CUSTOM_AGENT_PARAMS);
    }

    /** Event name to epoch-ms text, or null when none is stored. */
    public Map<String, String> getTriggeredEventsAsMap() {
        return readMap(TRIGGERED_EVENTS);
    }

    private Map<String, String> readMap(String key) {
        String json = read(key);
        if (json == null) {
            return null;
        }
        try {
            return GsonUtils.getBasicGson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
        } catch (JsonParseException e) {
            log.error("Stored " + key + " is not a JSON map", e);
            return null;
        }
    }

    private String read(String key) {
        try {
            return configDao.getValueByKey(key);
        } catch (ConfigDao.ValueNotInDBException e) {
            return null;
        } catch (SQLException e) {
            log.error("Error reading " + key, e);
            return null;
        }
    }

    private void write(String key, String value) {
        try {
            configDao.addOrUpdateKeyValue(key, value);
        } catch (SQLException e) {
            log.error("Error storing " + key, e);
        }
    }
}
