package com.elnoto.security;

import com.elnoto.config.CAConfigService;
import com.elnoto.libraries.security.keystore.KeyStoreService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The agent's TLS listener on the secure port: it uses the key store's key and relays each
 * connection to the agent's HTTP port on 127.0.0.1; while remote access is off, a client that is not on
 * a loopback address is answered 403 instead, as LocalhostFilter does on the HTTP port.
 */
@ApplicationScoped
public class SSLService {

    @Inject
    private Logger log;
    @Inject
    private CAConfigService configService;
    @Inject
    private KeyStoreService keyStoreService;

    private SSLContext sslContext;
    private ServerSocket server;

    /** Brings the listener up at start when secure sockets are switched on. */
    void startIfEnabled(@Observes @Initialized(ApplicationScoped.class) Object event) {
        if (configService.isSecureSockets()) {
            try {
                start();
            } catch (IOException e) {
                log.error("Error starting SSL", e);
            }
        }
    }

    public synchronized void start() throws IOException {
        if (server != null && !server.isClosed()) {
            return;
        }
        if (sslContext == null) {
            sslContext = createContext();
        }
        final ServerSocket listener = sslContext.getServerSocketFactory().createServerSocket(configService.getSecurePort());
        server = listener;
        daemon(() -> accept(listener), "SSLService-accept");
        log.info("SSL listening on port " + configService.getSecurePort());
    }

    /** Closes and reopens the listener; with reload the key store is read again. */
    public synchronized void restart(boolean reload) throws IOException {
        stop();
        if (reload) {
            sslContext = null;
        }
        start();
    }

    @PreDestroy
    synchronized void stop() {
        if (server != null) {
            IOUtils.closeQuietly(server);
            server = null;
        }
    }

    private SSLContext createContext() throws IOException {
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStoreService.getKeyStore(), keyStoreService.getKeyPassword());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("Cannot load the key store for SSL", e);
        }
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            Socket client = null;
            try {
                client = listener.accept();
                if (!client.getInetAddress().isLoopbackAddress() && !configService.isRemoteAccess()) {
                    forbid(client);
                    continue;
                }
                Socket backend = new Socket("127.0.0.1", configService.getUnsecurePort());
                relay(client, backend);
                relay(backend, client);
            } catch (IOException e) {
                IOUtils.closeQuietly(client);
                if (!listener.isClosed()) {
                    log.warn("SSL connection failed: " + e.getMessage());
                }
            }
        }
    }

    /** LocalhostFilter's rule, which the relay hides from Tomcat: reads the request, answers 403, closes. */
    private void forbid(Socket client) {
        daemon(() -> {
            try (Socket socket = client) {
                socket.getInputStream().read(new byte[8192]);
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the connection ended
            }
        }, "SSLService-forbid");
    }

    /** Copies one direction; when it ends both sockets are closed. */
    private void relay(Socket from, Socket to) {
        daemon(() -> {
            try (Socket in = from; Socket out = to) {
                IOUtils.copy(in.getInputStream(), out.getOutputStream());
            } catch (IOException e) {
                // the connection ended
            }
        }, "SSLService-relay");
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
