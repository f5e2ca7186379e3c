package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import stubs.StandIns;

/** The site account: registration through login.jsp (key checked with the VNN), log in, edit, password reset. */
public class AccountIT {

    @Before
    public void newSession() throws Exception {
        Site.prepare();
        // One test points the VNN at a dead address; it is reset here as well as in that test's
        // finally block.
        vnn(StandIns.VNN_URL);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    /**
     * Alternating field names and values: index 5 holds the site key value and index 8 the field
     * name "siteId", which the tests overwrite to vary the form.
     */
    private static String[] site(String email, String password, String siteKey, String siteId) {
        return new String[] {"inputEmail", email, "inputPassword", password, "siteKey", siteKey, "siteAdminName", "Admin",
                "siteId", siteId, "siteEmail", email, "mailingAddress", "1 Main St", "siteAddress", "1 Main St",
                "sitePhoneNumber", "555-0100", "siteVms", "vms", "otherInfo", "", "macAddress", "",
                "networkAddressMask", "", "createDate", "", "companyName", "Company"};
    }

    private static void vnn(String url) throws Exception {
        // Changes the VNN address the agent talks to.
        Http.post("/modvnnip", "vnnIP", url);
    }

    private static String logIn(String email, String password) throws Exception {
        // Only the redirect location is returned: it ends with "index.jsp" on success and contains
        // "authenticationError" on failure.
        return Http.postFrom("login.jsp", "/logincollectoragent", "inputEmail", email, "inputPassword", password).location;
    }

    @Test
    public void registersThroughLoginPageAndLogsIn() throws Exception {
        Http.Reply reply = Http.post("/login.jsp", site(Site.EMAIL, Site.PASSWORD, StandIns.SITE_KEY, "site-1"));
        // Registration answers with a redirect back to login.jsp and leaves a key store and trust
        // store in the work directory.
        assertEquals(302, reply.code);
        assertTrue(reply.location, reply.location.endsWith("login.jsp"));
        String workDir = System.getProperty("collectoragent.workdir");
        assertTrue(new File(workDir, "keystore.p12").exists() && new File(workDir, "truststore.p12").exists());

        // the page posts the password; it is never taken from the URL
        assertTrue(Http.get("/login.jsp").body.contains("<form method=\"post\" action=\"logincollectoragent\">"));
        // Credentials sent in a GET query must be refused with 405.
        assertEquals(405, Http.get("/logincollectoragent?" + Http.form("inputEmail", Site.EMAIL, "inputPassword", Site.PASSWORD)).code);
        String wrong = logIn(Site.EMAIL, "not-the-password");
        assertTrue(wrong, wrong.contains("login.jsp?authenticationError="));
        // The error text passed in the query is shown on the login page.
        assertTrue(Http.get("/login.jsp?authenticationError=" + URLEncoder.encode("Incorrect email/password", "UTF-8"))
                .body.contains("Incorrect email/password"));

        assertTrue(logIn(Site.EMAIL, Site.PASSWORD).endsWith("index.jsp"));
        String index = Http.get("/index.jsp").body;
        // The home page must show the site's RA and an uptime.
        assertTrue(index, index.contains(Site.RA) && index.contains("Up for "));
    }

    @Test
    public void registrationShowsBadKeyAndUnreachableVnn() throws Exception {
        String[] form = site("other@site.example", "pw", "NO-SUCH-KEY", "site-2");
        // An unknown site key is reported on the page.
        assertTrue(Http.post("/login.jsp", form).body.contains("Key was bad"));
        try {
            // Nothing listens on port 1 of the loopback address, so the VNN cannot be reached.
            vnn("http://127.0.0.1:1");
            // Index 5 is the site key value; with a valid key, only the dead VNN can make this
            // attempt fail.
            form[5] = StandIns.SITE_KEY;
            assertTrue(Http.post("/login.jsp", form).body.contains("response from server was null"));
        } finally {
            vnn(StandIns.VNN_URL);
        }
        // Neither failed registration stored the account.
        assertTrue(logIn("other@site.example", "pw").contains("authenticationError"));
    }

    /** Asks for a password reset; the new password, from the one mail sent to the address. */
    private static String resetPassword(String email) throws Exception {
        // Counting mails first makes mails[sent] the one sent now, whatever earlier tests sent.
        int sent = StandIns.mail().getReceivedMessages().length;
        assertEquals(200, Http.get("/forgotpassword?inputEmail=" + URLEncoder.encode(email, "UTF-8")).code);
        MimeMessage[] mails = StandIns.mail().getReceivedMessages();
        assertEquals(sent + 1, mails.length);
        assertEquals(email, mails[sent].getAllRecipients()[0].toString());
        // The new password is expected as twelve lowercase hex characters in the body, e.g.
        // "3fa09c1b7d2e".
        Matcher password = Pattern.compile("[0-9a-f]{12}").matcher(GreenMailUtil.getBody(mails[sent]));
        assertTrue(password.find());
        return password.group();
    }

    @Test
    public void resetPasswordThenEditTheSiteLoggedIn() throws Exception {
        String password = resetPassword(Site.EMAIL);
        // After a reset the old password no longer works.
        assertTrue(logIn(Site.EMAIL, Site.PASSWORD).contains("authenticationError"));
        assertTrue(logIn(Site.EMAIL, password).endsWith("index.jsp"));

        // logged in, the same email: the record is replaced, not lost (and the password is back)
        assertEquals(302, Http.post("/addcollectoragent", site(Site.EMAIL, Site.PASSWORD, StandIns.SITE_KEY, "site-1")).code);
        // Re-registering set the password back to Site.PASSWORD.
        assertTrue(logIn(Site.EMAIL, Site.PASSWORD).endsWith("index.jsp"));
    }

    @Test
    public void resetPasswordOfOneOfTwoSites() throws Exception {
        String second = "second@site.example";
        // A second site is registered next to the first.
        assertEquals(302, Http.post("/login.jsp", site(second, "pw-2", StandIns.SITE_KEY, "site-2")).code);
        String password = resetPassword(second);
        // Resetting the second site's password leaves the first site's login working.
        assertTrue(logIn(Site.EMAIL, Site.PASSWORD).endsWith("index.jsp"));
        assertTrue(logIn(second, "pw-2").contains("authenticationError"));
        assertTrue(logIn(second, password).endsWith("index.jsp"));
        // logged in as the second site, registering the first again replaces it: one site is left
        assertEquals(302, Http.post("/addcollectoragent", site(Site.EMAIL, Site.PASSWORD, StandIns.SITE_KEY, "site-1")).code);
    }

    @Test
    public void rejectsUnknownEmailAndEmptySiteId() throws Exception {
        int sent = StandIns.mail().getReceivedMessages().length;
        // An unknown email answers 500 and sends no mail.
        assertEquals(500, Http.get("/forgotpassword?inputEmail=nobody%40site.example").code);
        assertEquals(sent, StandIns.mail().getReceivedMessages().length);
        assertTrue(logIn(Site.EMAIL, Site.PASSWORD).endsWith("index.jsp"));

        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        String[] form = site("third@site.example", "pw", StandIns.SITE_KEY, "x");
        // Renaming index 8 from "siteId" to "noSiteId" drops the site id parameter from the form.
        form[8] = "noSiteId";
        assertTrue(Http.post("/addcollectoragent", form).body.contains("Empty siteID"));
        // The rejected form stored no account.
        assertTrue(logIn("third@site.example", "pw").contains("authenticationError"));
    }
}
