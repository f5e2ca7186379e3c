package com.elnoto.it;

import stubs.StandIns;

/** Brings the deployed CA to a registered site that knows the VNN and RA stand-ins (once per test JVM). */
public final class Site {

    public static final String EMAIL = "admin@site.example";
    public static final String PASSWORD = "secret-1";
    public static final String RA = "127.0.0.1";

    /**
     * Read and written only inside the synchronized prepare, so the class lock guards it.
     */
    private static boolean prepared;

    private Site() {
    }

    public static synchronized void prepare() throws Exception {
        // Called before the flag check, so StandIns is started on every call, not only the first.
        StandIns.startAll();
        if (prepared) {
            return;
        }
        // Points the CA at StandIns.VNN_URL before the site and RA are registered.
        Http.post("/modvnnip", "vnnIP", StandIns.VNN_URL);
        Http.post("/addcollectoragent", "inputEmail", EMAIL, "inputPassword", PASSWORD, "siteKey", StandIns.SITE_KEY,
                "siteAdminName", "Admin", "siteId", "site-1", "siteEmail", EMAIL, "mailingAddress", "1 Main St",
                "siteAddress", "1 Main St", "sitePhoneNumber", "555-0100", "siteVms", "vms", "otherInfo", "",
                "macAddress", "", "networkAddressMask", "", "createDate", "", "companyName", "Company");
        // ADDUPDATE adds the RA at the RA address, or updates it if it exists; allowUpdates "1"
        // lets update jobs install versions on it.
        Http.post("/managesysteminfo", "action", "ADDUPDATE", "ipAddress", RA, "systemName", "ra1", "description", "",
                "allowUpdates", "1");
        // Set only after every post has returned, so if one throws, the next call runs the whole
        // setup again.
        prepared = true;
    }
}
