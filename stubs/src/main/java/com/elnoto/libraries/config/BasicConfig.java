// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.config;

import java.io.File;

public class BasicConfig {

    /** System property collectoragent.workdir, else ~/collectoragent/; created; ends with a separator. */
    public static String getWorkDir() {
        String dir = System.getProperty("collectoragent.workdir");
        if (dir == null || dir.trim().isEmpty()) {
            dir = System.getProperty("user.home") + File.separator + "collectoragent";
        }
        File file = new File(dir.trim());
        file.mkdirs();
        String path = file.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String confDirName() {
        return getWorkDir() + "conf";
    }

    public static String tempDirName() {
        File temp = new File(getWorkDir() + "temp");
        temp.mkdirs();
        return temp.getAbsolutePath();
    }

    /** Version of the hosting Tomcat, "unknown" outside Tomcat. */
    public static String getTomcatVersion() {
        try {
            Class<?> serverInfo = Class.forName("org.apache.catalina.util.ServerInfo");
            return (String) serverInfo.getMethod("getServerNumber").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return "unknown";
        }
    }
}
