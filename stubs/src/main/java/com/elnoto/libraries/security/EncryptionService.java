// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.security;

import com.elnoto.db.config.ConfigDao;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * AES-128/CBC/PKCS5 text encryption. The key (row "DEFAULT_VMS") and the IV (row "START_STORE")
 * live Base64-encoded in the config table and are made on first use.
 */
@ApplicationScoped
public class EncryptionService {

    private static final String KEY_ROW = "DEFAULT_VMS";
    private static final String IV_ROW = "START_STORE";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    @Inject
    private ConfigDao configDao;

    private SecretKeySpec key;
    private IvParameterSpec iv;

    public EncryptionService() {
    }

    /** Creates the key and IV rows when absent, then loads them. */
    @PostConstruct
    public void initialize() {
        try {
            if (!hasRow(KEY_ROW)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                configDao.addOrUpdateKeyValue(KEY_ROW, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
            }
            if (!hasRow(IV_ROW)) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                configDao.addOrUpdateKeyValue(IV_ROW, Base64.getEncoder().encodeToString(bytes));
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(configDao.getValueByKey(KEY_ROW).trim()), "AES");
            iv = new IvParameterSpec(Base64.getDecoder().decode(configDao.getValueByKey(IV_ROW).trim()));
        } catch (SQLException | ConfigDao.ValueNotInDBException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up the encryption key", e);
        }
    }

    /** Encrypts the text; the result is Base64. */
    public String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Decrypts a text made by encrypt. */
    public String decrypt(String encryptedText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private boolean hasRow(String rowKey) throws SQLException {
        try {
            configDao.getValueByKey(rowKey);
            return true;
        } catch (ConfigDao.ValueNotInDBException e) {
            return false;
        }
    }
}
