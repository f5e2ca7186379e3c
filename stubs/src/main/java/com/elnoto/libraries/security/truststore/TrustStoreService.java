// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.security.truststore;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The agent's trust store: a PKCS12 file in the work dir holding the trusted certificates.
 */
@ApplicationScoped
public class TrustStoreService {

    private static final String FILE_NAME = "truststore.p12";
    private static final char[] PASSWORD = "collectoragent-truststore".toCharArray();

    private KeyStore trustStore;
    /** Trust manager over the store as it is now; dropped whenever a certificate is added. */
    private X509TrustManager delegate;

    public boolean isInitialized() {
        return file().exists();
    }

    /** Creates an empty trust store. */
    public synchronized void initializeTrustStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        save(store);
        trustStore = store;
        delegate = null;
    }

    /** Trusts the certificate under a name made of its subject and serial number. */
    public void addCertificate(X509Certificate certificate) throws GeneralSecurityException, IOException {
        addCertificate(certificate.getSubjectX500Principal().getName() + "#" + certificate.getSerialNumber().toString(16),
                certificate);
    }

    public synchronized void addCertificate(String name, X509Certificate certificate) throws GeneralSecurityException, IOException {
        if (!isInitialized()) {
            throw new KeyStoreException("The trust store is not initialized");
        }
        KeyStore store = load();
        store.setCertificateEntry(name, certificate);
        save(store);
        delegate = null;
    }

    /**
     * Trust managers that always judge by the store's current certificates (also those added after
     * an SSLContext was made with them); without a store nothing is trusted.
     */
    public TrustManager[] getTrustManagers() {
        return new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trusting().checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trusting().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509TrustManager manager = current();
                return manager == null ? new X509Certificate[0] : manager.getAcceptedIssuers();
            }

            private X509TrustManager trusting() throws CertificateException {
                X509TrustManager manager = current();
                if (manager == null) {
                    throw new CertificateException("The trust store holds no certificates");
                }
                return manager;
            }
        } };
    }

    /** Null while the store holds no certificate. */
    private synchronized X509TrustManager current() {
        if (delegate == null) {
            try {
                if (load().size() == 0) {
                    return null;
                }
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(load());
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        delegate = (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("Cannot read the trust store", e);
            }
        }
        return delegate;
    }

    /** The store in memory, read from its file once; empty while there is no file. */
    private KeyStore load() throws GeneralSecurityException, IOException {
        if (trustStore == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            if (isInitialized()) {
                try (InputStream in = new FileInputStream(file())) {
                    store.load(in, PASSWORD);
                }
            } else {
                store.load(null, null);
            }
            trustStore = store;
        }
        return trustStore;
    }

    private File file() {
        return new File(BasicConfig.getWorkDir() + FILE_NAME);
    }

    private void save(KeyStore store) throws GeneralSecurityException, IOException {
        try (OutputStream out = new FileOutputStream(file())) {
            store.store(out, PASSWORD);
        }
    }
}
