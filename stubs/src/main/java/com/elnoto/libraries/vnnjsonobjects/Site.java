// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.vnnjsonobjects;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Site part of the VNN blob, with the site's recording agents (v2.1 format). */
public class Site {
    public String name;
    public String siteKey;
    public String siteVMS;
    public String siteAddress;
    public String siteEmail;
    public String vnnUrl;
    public String siteId;
    public String caTomcatVersion;
    public String racaFilesVersions;
    public boolean isUsingProxy;
    public String caVersion;
    public List<RecordingAgentV2> recordingAgents = new ArrayList<>();
    public Map<String, Object> debug = new HashMap<>();

    public void addObjectToDebug(String key, Object value) {
        debug.put(key, value);
    }

    public void wipeDebug() {
        debug.clear();
    }

    public void addRecordingAgentV2Dot1(RecordingAgentV2 recordingAgent) {
        recordingAgents.add(recordingAgent);
    }

    public void addAllRecordingAgentV2Dot1(Collection<RecordingAgentV2> agents) {
        recordingAgents.addAll(agents);
    }
}
