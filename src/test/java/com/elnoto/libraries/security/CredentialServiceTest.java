/*
 * Checks that CredentialService keeps credentials through ConfigDao so that they survive a new
 * Weld container, and that the key and IV values are copied once from an older raconfig.db SQLite
 * file. Before any container starts, each test points the collectoragent.workdir system property
 * at a fresh directory, and afterwards it restores the previous value. So the containers within
 * one test share one database that no other test touches.
 */
package com.elnoto.libraries.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.ManufacturerCredentialDto;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Credentials kept by a CDI container (Weld SE) in its own work dir, across a restart of the container. */
public class CredentialServiceTest {

    private static final String WORKDIR = "collectoragent.workdir";

    private String previousWorkDir;
    private String workDir;

    @Before
    public void ownWorkDir() {
        previousWorkDir = System.getProperty(WORKDIR);
        // System.nanoTime in the name keeps tests and runs from reusing a directory. mkdirs
        // returns false, and the assert fails, if the directory already exists.
        File dir = new File(previousWorkDir == null ? "target/unit-workdir" : previousWorkDir,
                "credentials-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        // The trailing separator is kept because oldConfig appends the file name straight to
        // workDir.
        workDir = dir.getAbsolutePath() + File.separator;
        System.setProperty(WORKDIR, workDir);
    }

    @After
    public void restoreWorkDir() {
        if (previousWorkDir == null) {
            System.clearProperty(WORKDIR);
        } else {
            System.setProperty(WORKDIR, previousWorkDir);
        }
    }

    @Test
    public void storedEncryptedAndReadAfterRestart() throws Exception {
        DeviceCredentialDto camera = DeviceCredentialDto.forCamera(InetAddress.getByName("10.1.2.3"));
        camera.setUsername("admin");
        camera.setPassword("pw-Plain-42");
        // The first container is closed before the second opens, so the read goes through a new
        // CredentialService and only stored data can supply the password.
        try (WeldContainer weld = new Weld().initialize()) {
            weld.select(CredentialService.class).get().setCredentials(camera);
            for (ConfigDto row : weld.select(ConfigDao.class).get().queryForAll()) {
                // No stored config value may contain the plain password.
                assertFalse(row.getValue(), row.getValue() != null && row.getValue().contains("pw-Plain-42"));
            }
        }
        try (WeldContainer weld = new Weld().initialize()) {
            CredentialDto read = weld.select(CredentialService.class).get().collectTransferObjects().get(0);
            assertEquals(camera.getKey(), read.getKey());
            // The password is read back by serializing the DTO with the basic Gson and taking its
            // password field.
            assertEquals("pw-Plain-42", GsonUtils.getBasicGson().toJsonTree(read, CredentialDto.class)
                    .getAsJsonObject().get("password").getAsString());
        }
    }

    @Test
    public void keyAndIvMigratedFromRaConfigOnce() throws Exception {
        String key = "AAECAwQFBgcICQoLDA0ODw==";
        String iv = "EBESExQVFhcYGRobHB0eHw==";
        // Builds the old table with the two values under DEFAULT_VMS and START_STORE before any
        // container starts, so the first start finds them.
        oldConfig("CREATE TABLE raconfig (key TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO raconfig VALUES ('DEFAULT_VMS', '" + key + "'), ('START_STORE', '" + iv + "')");
        ManufacturerCredentialDto acme = new ManufacturerCredentialDto("Acme");
        acme.setUsername("root");
        acme.setPassword("pw");
        try (WeldContainer weld = new Weld().initialize()) {
            weld.select(CredentialService.class).get().setCredentials(acme);
            ConfigDao config = weld.select(ConfigDao.class).get();
            assertEquals(key, config.getValueByKey("DEFAULT_VMS"));
            assertEquals(iv, config.getValueByKey("START_STORE"));
        }
        // once migrated, the old file is not copied again
        oldConfig("UPDATE raconfig SET value = '" + iv + "' WHERE key = 'DEFAULT_VMS'");
        try (WeldContainer weld = new Weld().initialize()) {
            // The credential saved in the first container is still listed, and DEFAULT_VMS keeps
            // its first value even though the old file now holds a different one.
            assertEquals(acme.getKey(), weld.select(CredentialService.class).get().collectTransferObjects().get(0).getKey());
            assertEquals(key, weld.select(ConfigDao.class).get().getValueByKey("DEFAULT_VMS"));
        }
    }

    private void oldConfig(String... statements) throws Exception {
        // Opens raconfig.db in the test's work dir through the SQLite JDBC driver, which creates
        // the file when absent, and runs each statement in order.
        try (Connection old = DriverManager.getConnection("jdbc:sqlite:" + workDir + "raconfig.db");
                Statement st = old.createStatement()) {
            for (String statement : statements) {
                st.executeUpdate(statement);
            }
        }
    }
}
