// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.config.raconfigitems;

/** One editable RA config option (GET_CONFIG_OPTIONS / SET_CONFIG_OPTIONS). */
public class RAConfigItem {
    private String configName;
    private String section;
    private String currentValue;
    private String newValue;
    private String description;

    public String getConfigName() {
        return configName;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /** Form-safe id of the option's field on raconfig.jsp. */
    public String generateHtmlID() {
        return "raconfig_" + (section + "_" + configName).replaceAll("[^A-Za-z0-9_]", "_");
    }
}
