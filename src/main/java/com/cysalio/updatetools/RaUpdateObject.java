/*
 * Holds one address with the versions seen before and after an update, both starting at -1 as
 * unset, and judges whether that update reached an expected version.
 */
package com.cysalio.updatetools;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class RaUpdateObject {
    
    private static Logger log = Logger.getLogger(RaUpdateObject.class.getName());

    private InetAddress ip;
    private int startVer = -1;
    private int endVer = -1;
    
    public RaUpdateObject(InetAddress ip) {
        this.setIp(ip);
    }
    
    /**
     * Three-way result: true if either recorded version equals expectedVer, null when neither
     * version was ever set, and false otherwise; for example start 3, end -1 and expected 4 gives
     * false.
     */
    Boolean isUpdateSuccessful(int expectedVer) {
        log.info("StartVer: " + startVer + " EndVer: " + endVer + " Expected: " + expectedVer);
        if (endVer == expectedVer || startVer == expectedVer) {
            return true;
        } else if (startVer == -1 && endVer == -1) {
            return null;
        }

        return false;
    }

    public InetAddress getIp() {
        return ip;
    }

    public final void setIp(InetAddress ip) {
        this.ip = ip;
    }

    public int getStartVer() {
        return startVer;
    }

    public void setStartVer(int startVer) {
        this.startVer = startVer;
    }

    public int getEndVer() {
        return endVer;
    }

    public void setEndVer(int endVer) {
        this.endVer = endVer;
    }

}
