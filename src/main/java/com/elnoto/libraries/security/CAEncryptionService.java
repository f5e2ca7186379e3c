/*
 * Copies two legacy entries, 'DEFAULT_VMS' and 'START_STORE', from an old SQLite file in the work
 * directory into the config table through ConfigDao, then stores a flag row saying whether the
 * copy worked. initialize reads the flag and, if it is not set, probes each legacy row with a
 * hasOld method before copying it with the matching copyOld method. Each helper opens and closes
 * its own connection and logs SQL errors instead of throwing them. super.initialize runs after the
 * migration step whether or not it ran or succeeded.
 */
package com.elnoto.libraries.security;

import com.j256.ormlite.dao.Dao;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.libraries.config.BasicConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Alternative
@ApplicationScoped
public class CAEncryptionService extends EncryptionService {

    private static final String OLD_CONFIG_DB = "raconfig.db";
    /**
     * Primary key of the flag row in the config table; its value is written with String.valueOf,
     * so it is "true" or "false".
     */
    private static final String RA_CONFIG_MIGRATED = "MIGRATED_raconfig_KEY";
    /**
     * Both queries match a literal key, and the copy methods read only the first matching row's
     * "value" column.
     */
    private final String queryOldIV = "SELECT * FROM raconfig WHERE key = 'START_STORE';";
    private final String queryOldKey = "SELECT * FROM raconfig WHERE key = 'DEFAULT_VMS';";

    @Inject
    private ConfigDao configDao;

    @Inject
    private Logger log;

    @Override
    @PostConstruct
    public void initialize() {
        // A missing, unreadable or false flag all lead here, so a failed migration is retried on
        // every start until it records true.
        if (!getMigratedRaConfig()) {
            log.debug("MigratedRaConfig=false, attempting migration");
            // Starts true so that a missing legacy file or key still records the flag as true. For
            // example, if no file exists, hasOldKey returns false and true is stored, so the
            // migration is not tried again.
            boolean migrationSucceeded = true;
            if (hasOldKey()) {
                log.debug("Found Key in raconfig, attempting to copy");
                migrationSucceeded = copyOldKey();
                // The IV is only looked for once a key exists. &= needs both copies to succeed:
                // key copied but IV failed gives false. A key with no IV row keeps the key's
                // result.
                if (hasOldIV()) {
                    log.debug("Found IV in raconfig, attempting to copy");
                    migrationSucceeded &= copyOldIV();
                }
            }

            log.debug("After migration: MigratedRaConfig=" + migrationSucceeded);
            // Storing false here makes the next initialize repeat the whole migration.
            setMigratedRaConfig(migrationSucceeded);
        }
        super.initialize();
    }

    private Connection getOldConfigConnection() throws SQLException {
        // The file name is appended to the work directory with no separator added between them.
        String url = "jdbc:sqlite:" + BasicConfig.getWorkDir() + OLD_CONFIG_DB;
        return DriverManager.getConnection(url);
    }

    private boolean copyOldIV() {
        try (Connection oldConfig = getOldConfigConnection()) {
            boolean isDbUpdated = false;
            try (PreparedStatement ps = oldConfig.prepareStatement(queryOldIV)) {
                try (ResultSet rs = ps.executeQuery()) {
                    // No matching row leaves isDbUpdated false, so the copy reports failure.
                    if (rs.next()) {
                        try {
                            Dao.CreateOrUpdateStatus status = configDao
                                    .createOrUpdate(new ConfigDto("START_STORE", rs.getString("value")));
                            // createOrUpdate inserts or overwrites the row keyed 'START_STORE'.
                            // Either outcome counts as success.
                            isDbUpdated = status.isCreated() || status.isUpdated();
                        } catch (SQLException e) {
                            log.error("Failed to copy Old IV from OLD_CONFIG_DB to CA config table", e);
                        }
                    }
                }
            } catch (SQLException e) {
                log.warn("Exception retrieving IV from OLD_CONFIG_DB", e);
            }
            return isDbUpdated;
        } catch (SQLException e) {
            // An unreachable legacy database reports false, which copyOld turns into a failed
            // migration.
            log.debug("Failed to connect to OLD_CONFIG_DB, assuming no migration needed", e);
            return false;
        }
    }

    private boolean hasOldIV() {
        boolean hasPreviousIV = false;
        try (Connection oldConfig = getOldConfigConnection()) {
            try (PreparedStatement ps = oldConfig.prepareStatement(queryOldIV)) {
                try (ResultSet rs = ps.executeQuery()) {
                    // True only if the query returns at least one row. Query errors are logged and
                    // leave the result false.
                    hasPreviousIV = rs.next();
                }
            } catch (SQLException e) {
                log.error("Exception executing query to retrieve old IV from OLD_CONFIG_DB", e);
            }
        } catch (SQLException e) {
            log.debug("Failed to connect to OLD_CONFIG_DB, assuming no migration needed", e);
        }
        return hasPreviousIV;
    }

    private boolean copyOldKey() {
        try (Connection oldConfig = getOldConfigConnection()) {
            boolean isDbUpdated = false;
            try (PreparedStatement ps = oldConfig.prepareStatement(queryOldKey)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        try {
                            Dao.CreateOrUpdateStatus status = configDao
                                    .createOrUpdate(new ConfigDto("DEFAULT_VMS", rs.getString("value")));
                            // Same success rule as the IV copy, applied to the 'DEFAULT_VMS' row.
                            isDbUpdated = status.isCreated() || status.isUpdated();
                        } catch (SQLException e) {
                            log.error("Failed to copy Old Key from OLD_CONFIG_DB to CA config table", e);
                        }
                    }
                }
            } catch (SQLException e) {
                log.warn("Exception retrieving Key from OLD_CONFIG_DB", e);
            }
            return isDbUpdated;
        } catch (SQLException e) {
            log.debug("Failed to connect to OLD_CONFIG_DB, assuming no migration needed", e);
            return false;
        }
    }

    private boolean hasOldKey() {
        boolean hasPreviousKey = false;
        try (Connection oldConfig = getOldConfigConnection()) {
            try (PreparedStatement ps = oldConfig.prepareStatement(queryOldKey)) {
                try (ResultSet rs = ps.executeQuery()) {
                    hasPreviousKey = rs.next();
                }
            } catch (SQLException e) {
                log.error("Exception executing query to retrieve old Key from OLD_CONFIG_DB", e);
            }
        } catch (SQLException e) {
            log.debug("Failed to connect to OLD_CONFIG_DB, assuming no migration needed");
        }
        return hasPreviousKey;
    }

    private boolean getMigratedRaConfig() {
        try {
            ConfigDto row = configDao.queryForId(RA_CONFIG_MIGRATED);
            // Boolean.parseBoolean treats anything other than "true" in any letter case as false,
            // so a corrupt value also causes a retry.
            return row != null && Boolean.parseBoolean(row.getValue());
        } catch (SQLException e) {
            log.error("Exception retrieving RA_CONFIG_MIGRATED field", e);
        }
        return false;
    }

    private void setMigratedRaConfig(boolean value) {
        try {
            // A write failure is only logged, so the flag stays unchanged and the migration runs
            // again on the next start.
            configDao.createOrUpdate(new ConfigDto(RA_CONFIG_MIGRATED, String.valueOf(value)));
        } catch (SQLException e) {
            log.error("Failed to set RA_CONFIG_MIGRATED in the database", e);
        }
    }

}
