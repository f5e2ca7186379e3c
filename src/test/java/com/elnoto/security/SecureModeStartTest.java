/*
 * Runs the CA's beans in a Weld SE container inside a private work dir. It checks
 * CALocalhostFilter's rule on remote addresses, and that the TLS listener on port 10141 only comes
 * up when the secure-sockets flag was saved before start. The filter is driven with dynamic-proxy
 * request and response objects. The TLS check connects through a context that accepts any
 * certificate and compares the certificate shown with the one from KeyStoreService. Each test
 * starts its own container, and shutdown stops any container still running.
 */
package com.elnoto.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnoto.config.CAConfigService;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.web.filter.CALocalhostFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CA in-process (Weld SE): its localhost filter and SSL coming up at start with the secure flag. */
public class SecureModeStartTest {

    private static final String WORKDIR = "collectoragent.workdir";
    private static String previousWorkDir;
    private WeldContainer weld;

    /** A work dir (database, key store) of this class's own. */
    @BeforeClass
    public static void ownWorkDir() {
        previousWorkDir = System.getProperty(WORKDIR);
        // A fresh directory for the class, so the key store and database made here start out
        // empty.
        File dir = new File(previousWorkDir == null ? "target/unit-workdir" : previousWorkDir, "securemode-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        System.setProperty(WORKDIR, dir.getAbsolutePath() + File.separator);
    }

    @AfterClass
    public static void restoreWorkDir() {
        if (previousWorkDir == null) {
            System.clearProperty(WORKDIR);
        } else {
            System.setProperty(WORKDIR, previousWorkDir);
        }
    }

    @After
    public void shutdown() {
        if (weld != null && weld.isRunning()) {
            weld.shutdown();
        }
    }

    @Test
    public void remoteRequestsPassOnlyWithRemoteAccess() throws Exception {
        weld = new Weld().initialize();
        CAConfigService config = weld.select(CAConfigService.class).get();
        CALocalhostFilter filter = weld.select(CALocalhostFilter.class).get();
        assertEquals(HttpServletResponse.SC_FORBIDDEN, filter(filter, "10.0.0.5"));
        assertEquals(HttpServletResponse.SC_OK, filter(filter, "127.0.0.1"));
        config.setRemoteAccess(true);
        assertEquals(HttpServletResponse.SC_OK, filter(filter, "10.0.0.5"));
    }

    @Test
    public void sslComesUpAtStartOnlyWithTheFlag() throws Exception {
        weld = new Weld().initialize();
        // Before the flag is saved, a connection to 10141 has to be refused; if one is made, the
        // test fails.
        try (Socket s = new Socket("127.0.0.1", 10141)) {
            fail("SSL listening without the flag");
        } catch (ConnectException expected) {
            // nothing listens
        }
        KeyStoreService keys = weld.select(KeyStoreService.class).get();
        // The key store is made first, so the certificate compared later is the one the
        // container's next start will serve.
        keys.initializeKeyStore();
        X509Certificate own = (X509Certificate) keys.getCertificateChain()[0];
        // The flag is saved and the container stopped. The listener is only expected after the
        // next start, which reads the saved flag.
        weld.select(CAConfigService.class).get().setSecureSockets(true);
        weld.shutdown();

        weld = new Weld().initialize();
        // A plain ServerSocket holds loopback port 10101 open while the handshake runs.
        try (ServerSocket http = new ServerSocket(10101, 5, InetAddress.getLoopbackAddress())) {
            // the listener relays to the CA's HTTP port, here a bare socket
            assertEquals(own, handshake());
        }
    }

    /** Status the filter gives a request from the address: 200 when passed on. */
    private static int filter(CALocalhostFilter filter, String remoteAddr) throws Exception {
        // The status starts at 200 and changes only when sendError is called.
        AtomicInteger status = new AtomicInteger(HttpServletResponse.SC_OK);
        // The request proxy answers getRemoteAddr with the given address and null for every other
        // method, so the remote address is the only input the filter gets.
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(),
                new Class<?>[] { ServletRequest.class },
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? remoteAddr : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> {
                    if ("sendError".equals(method.getName())) {
                        // Both sendError(int) and sendError(int, String) carry the code in
                        // args[0].
                        status.set((Integer) args[0]);
                    }
                    return null;
                });
        AtomicInteger passed = new AtomicInteger();
        filter.doFilter(request, response, (req, res) -> passed.incrementAndGet());
        return passed.get() == 1 ? HttpServletResponse.SC_OK : status.get();
    }

    /** TLS that accepts any server certificate. */
    public static SSLContext trustAll() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The check methods are empty, so any chain is accepted; this lets handshake() read
        // whatever certificate the listener presents.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context;
    }

    /** The certificate the TLS listener on 10141 shows. */
    public static X509Certificate handshake() throws Exception {
        try (SSLSocket socket = (SSLSocket) trustAll().getSocketFactory().createSocket("127.0.0.1", 10141)) {
            socket.startHandshake();
            // The first peer certificate is the server's own, which the test compares with the key
            // store's chain[0].
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        } catch (IOException e) {
            // Connect and handshake errors become an AssertionError naming the port, so a missing
            // listener shows up as a test failure rather than an error.
            throw new AssertionError("No TLS on 10141: " + e, e);
        }
    }
}
