// Starts the stand-ins for the servers the CA talks to, which can't be had here: RA stand-ins (RaStandIn),
// the VNN stand-in (VnnStandIn) and, for the CA's mail, a GreenMail SMTP server.
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class StandIns {

    public static final String VNN_URL = VnnStandIn.URL;
    public static final String SITE_KEY = "SITE-KEY-0001";

    private static final Map<String, RaStandIn> RAS = new LinkedHashMap<>();
    private static VnnStandIn vnn;
    private static GreenMail mail;

    private StandIns() {
    }

    /** RA stand-ins on port 10106 of each loopback address given (default 127.0.0.1), the VNN and SMTP; then waits. */
    public static void main(String[] args) throws Exception {
        start(args.length == 0 ? new String[] {"127.0.0.1"} : args);
        for (String address : RAS.keySet()) {
            System.out.println("RA stand-in: http://" + address + ":" + RaStandIn.PORT);
        }
        System.out.println("VNN stand-in: " + VNN_URL + "  (registration key " + SITE_KEY + ")");
        System.out.println("SMTP (GreenMail): 127.0.0.1:2525");
        new CountDownLatch(1).await();
    }

    /** Starts the stand-ins with the RA on 127.0.0.1, once per JVM. */
    public static synchronized void startAll() throws Exception {
        if (vnn == null) {
            start("127.0.0.1");
        }
    }

    private static synchronized void start(String... addresses) throws Exception {
        for (String address : addresses) {
            byte[] ip = InetAddress.getByName(address).getAddress();
            RaStandIn ra = new RaStandIn(address, "1.0.0",
                    String.format("02:00:%02X:%02X:%02X:%02X", ip[0], ip[1], ip[2], ip[3]), "RA-" + address);
            ra.start();
            RAS.put(address, ra);
        }
        vnn = new VnnStandIn();
        vnn.addKey(SITE_KEY, "Company", "site-1");
        vnn.start();
        mail = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    public static synchronized RaStandIn ra(String address) {
        return RAS.get(address);
    }

    public static synchronized VnnStandIn vnn() {
        return vnn;
    }

    public static synchronized GreenMail mail() {
        return mail;
    }
}
