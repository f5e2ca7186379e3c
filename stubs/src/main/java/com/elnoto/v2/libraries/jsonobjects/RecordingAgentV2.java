// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A recording agent (RA) as it reports itself and as the VNN receives it. */
public class RecordingAgentV2 extends Component {
    private InetAddress ipAddr;
    private String version;
    private String macAddress;
    private String serialNumber;
    private Date timeStamp;
    private Boolean reachable;
    private Boolean pingable;
    private Boolean online;
    private Map<String, Object> debug;

    public InetAddress getIpAddr() {
        return ipAddr;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Boolean getReachable() {
        return reachable;
    }

    public void setReachable(Boolean reachable) {
        this.reachable = reachable;
    }

    public Boolean getPingable() {
        return pingable;
    }

    public void setPingable(Boolean pingable) {
        this.pingable = pingable;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void addMapToDebug(Map<String, Object> entries) {
        if (debug == null) {
            debug = new HashMap<>();
        }
        debug.putAll(entries);
    }
}
