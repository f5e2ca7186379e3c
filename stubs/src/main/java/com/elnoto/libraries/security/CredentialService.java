// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.security;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * The CA's backup of credentials: one config-table row per credential, keyed "CRED_" + its key,
 * holding the encrypted JSON of the credential (its "type" names its class).
 */
@ApplicationScoped
public class CredentialService {

    private static final String ROW_PREFIX = "CRED_";

    @Inject
    private ConfigDao configDao;

    @Inject
    private EncryptionService encryptionService;

    public synchronized void setCredentials(CredentialDto credential) throws SQLException {
        String json = GsonUtils.getBasicGson().toJson(credential, CredentialDto.class);
        configDao.createOrUpdate(new ConfigDto(rowKey(credential.getKey()), encryptionService.encrypt(json)));
    }

    public synchronized void setCredentials(List<CredentialDto> credentials) throws SQLException {
        for (CredentialDto credential : credentials) {
            setCredentials(credential);
        }
    }

    public synchronized void removeCredentials(CredentialDto.Key key) {
        try {
            configDao.deleteById(rowKey(key));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot remove credentials " + key, e);
        }
    }

    /** Every stored credential, decrypted. */
    public synchronized List<CredentialDto> collectTransferObjects() {
        List<CredentialDto> credentials = new ArrayList<>();
        try {
            for (ConfigDto row : configDao.queryForAll()) {
                if (!configDao.extractId(row).startsWith(ROW_PREFIX)) {
                    continue;
                }
                credentials.add(GsonUtils.getBasicGson().fromJson(encryptionService.decrypt(row.getValue()), CredentialDto.class));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the stored credentials", e);
        }
        return credentials;
    }

    private static String rowKey(CredentialDto.Key key) {
        return ROW_PREFIX + key;
    }
}
