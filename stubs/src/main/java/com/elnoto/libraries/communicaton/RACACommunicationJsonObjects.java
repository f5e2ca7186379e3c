// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.communicaton;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.oid.OidDto;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.libraries.config.raconfigitems.RAConfigItem;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;

import java.util.List;
import java.util.Map;

/** CA to RA command and the RA's reply: a command name plus the objects it carries. */
public class RACACommunicationJsonObjects {
    private String commandString;
    /** Null when the command worked. */
    private String errorMessage;
    private List<SwitchConfigDto> switchCommObjects;
    private List<DeviceConfigDto> deviceCommObjects;
    private List<CredentialDto> credentials;
    private List<OidDto> oidCommObjects;
    private QueueDto queueDtoToDelete;
    /** RA config items by section. */
    private Map<String, List<RAConfigItem>> raConfigItems;
    private SiteConfigOptions siteConfigOptions;

    public void setCommandString(String commandString) {
        this.commandString = commandString;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<SwitchConfigDto> getSwitchCommObjects() {
        return switchCommObjects;
    }

    public void setSwitchCommObjects(List<SwitchConfigDto> switchCommObjects) {
        this.switchCommObjects = switchCommObjects;
    }

    public List<DeviceConfigDto> getDeviceCommObjects() {
        return deviceCommObjects;
    }

    public void setDeviceCommObjects(List<DeviceConfigDto> deviceCommObjects) {
        this.deviceCommObjects = deviceCommObjects;
    }

    public List<CredentialDto> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<CredentialDto> credentials) {
        this.credentials = credentials;
    }

    public void setOidCommObjects(List<OidDto> oidCommObjects) {
        this.oidCommObjects = oidCommObjects;
    }

    public void setQueueDtoToDelete(QueueDto queueDtoToDelete) {
        this.queueDtoToDelete = queueDtoToDelete;
    }

    public Map<String, List<RAConfigItem>> getRaConfigItems() {
        return raConfigItems;
    }

    public void setRaConfigItems(Map<String, List<RAConfigItem>> raConfigItems) {
        this.raConfigItems = raConfigItems;
    }

    public void setSiteConfigOptions(SiteConfigOptions siteConfigOptions) {
        this.siteConfigOptions = siteConfigOptions;
    }
}
