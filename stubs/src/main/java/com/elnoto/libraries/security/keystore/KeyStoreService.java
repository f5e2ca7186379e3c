// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.security.keystore;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The agent's key store: a PKCS12 file in the work dir holding one RSA key with its certificate chain.
 */
@ApplicationScoped
public class KeyStoreService {

    private static final String FILE_NAME = "keystore.p12";
    private static final char[] PASSWORD = "collectoragent-keystore".toCharArray();
    private static final String SIGNATURE = "SHA256withRSA";

    private KeyStore keyStore;

    public boolean isInitialized() {
        return file().exists();
    }

    /** Makes a new RSA key with a self-signed certificate and stores it as the only entry. */
    public synchronized void initializeKeyStore() throws GeneralSecurityException, IOException, OperatorCreationException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("CN=collectoragent");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(3650)),
                subject, keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE).build(keyPair.getPrivate());
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("ca-" + now, keyPair.getPrivate(), PASSWORD, new Certificate[] { certificate });
        save(store);
        keyStore = store;
    }

    public synchronized KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file())) {
                store.load(in, PASSWORD);
            } catch (IOException e) {
                throw new KeyStoreException("Cannot read the key store " + file(), e);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /** Alias of the key entry. */
    public synchronized String getCurrentCertificateId() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = getKeyStore();
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (store.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeyStoreException("The key store holds no key");
    }

    public synchronized Certificate[] getCertificateChain() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return getKeyStore().getCertificateChain(getCurrentCertificateId());
    }

    /** Installs a chain (e.g. the signed certificate of our request) whose first certificate is for our key. */
    public synchronized void setCertificateChain(Certificate[] chain) throws GeneralSecurityException, IOException {
        String alias = getCurrentCertificateId();
        KeyStore store = getKeyStore();
        Certificate own = store.getCertificate(alias);
        if (chain == null || chain.length == 0
                || !Arrays.equals(chain[0].getPublicKey().getEncoded(), own.getPublicKey().getEncoded())) {
            throw new IllegalArgumentException("The certificate is not for this agent's key");
        }
        store.setKeyEntry(alias, store.getKey(alias, PASSWORD), PASSWORD, chain);
        save(store);
    }

    /** PKCS#10 request for our key, its subject made of the attributes (e.g. "CN=host"). */
    public synchronized PKCS10CertificationRequest getSigningRequest(Set<String> attributes) throws CertificateException,
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidKeySpecException, OperatorCreationException {
        String alias = getCurrentCertificateId();
        KeyStore store = getKeyStore();
        PrivateKey privateKey = (PrivateKey) store.getKey(alias, PASSWORD);
        X500Name subject = new X500Name(String.join(",", attributes));
        return new JcaPKCS10CertificationRequestBuilder(subject, store.getCertificate(alias).getPublicKey())
                .build(new JcaContentSignerBuilder(SIGNATURE).build(privateKey));
    }

    /** Password of the store and of its key entry. */
    public char[] getKeyPassword() {
        return PASSWORD.clone();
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
