package com.elnoto.db.firmware;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A firmware upgrade job: a row of its own table, also bound by Gson from the cloud "firmware"
 * array. Its RA targets are rows of the fwTarget table.
 */
@DatabaseTable(tableName = "fwUpgradeJob", daoClass = FwUpgradeJobDaoImpl.class)
public class FirmwareUpgradeDto {

    public enum JobStatus {
        NotExist, Pending, InProgress, Completed
    }

    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private boolean abortRequested;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Firmware firmware;

    @DatabaseField
    private Date jobDate;

    // Bound from the cloud JSON only; stored as RATarget rows.
    private List<RATarget> targets;

    public FirmwareUpgradeDto() {
        // empty constructor needed for sqlite
    }

    public Long getId() {
        return id;
    }

    public String getIdAsString() {
        return id == null ? null : id.toString();
    }

    public boolean isAbort() {
        return abortRequested;
    }

    public void setAbort(boolean abort) {
        this.abortRequested = abort;
    }

    public Firmware getFirmware() {
        return firmware;
    }

    public void setJobDate(Date jobDate) {
        this.jobDate = jobDate;
    }

    public List<RATarget> getTargets() {
        return targets;
    }

    /**
     * The firmware file of a job: its id on the cloud, the SHA-256 (hex) the cloud gives for it,
     * and where it was downloaded.
     */
    public static class Firmware implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String sha256;
        private String filePath;

        public String getId() {
            return id;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * True when the downloaded file exists and its SHA-256 matches the cloud's checksum.
         */
        public boolean isFileVerified() {
            if (filePath == null || sha256 == null || !new File(filePath).isFile()) {
                return false;
            }
            try (InputStream in = new FileInputStream(filePath)) {
                return DigestUtils.sha256Hex(in).equalsIgnoreCase(sha256.trim());
            } catch (IOException e) {
                return false;
            }
        }

        public void deleteFirmwareFile() {
            if (filePath != null) {
                new File(filePath).delete();
            }
        }
    }

    /**
     * One camera behind an RA target.
     */
    public static class CameraTarget implements Serializable {

        private static final long serialVersionUID = 1L;

        private InetAddress ipAddress;

        public InetAddress getIpAddress() {
            return ipAddress;
        }
    }

    /**
     * One RA of a job: a row of the fwTarget table.
     */
    @DatabaseTable(tableName = "fwTarget")
    public static class RATarget {

        @DatabaseField(generatedId = true)
        private Integer id;

        @DatabaseField
        private Long jobId;

        @DatabaseField
        private InetAddress ipAddress;

        @DatabaseField
        private JobStatus targetStatus;

        @DatabaseField
        private boolean aborted;

        @DatabaseField(columnName = "cameraTargets", dataType = DataType.SERIALIZABLE)
        private ArrayList<CameraTarget> targets = new ArrayList<>();

        public RATarget() {
            // empty constructor needed for sqlite
        }

        /**
         * Table config from this class's annotations (fieldConfigs null), table "fwTarget".
         */
        public static DatabaseTableConfig<RATarget> getDatabaseTableConfig() {
            return new DatabaseTableConfig<>(RATarget.class, "fwTarget", null);
        }

        public InetAddress getIpAddress() {
            return ipAddress;
        }

        public Long getJobId() {
            return jobId;
        }

        public void setJobId(Long jobId) {
            this.jobId = jobId;
        }

        public JobStatus getStatus() {
            return targetStatus;
        }

        public void setStatus(JobStatus status) {
            this.targetStatus = status;
        }

        public void setAborted(boolean aborted) {
            this.aborted = aborted;
        }

        public List<CameraTarget> getTargets() {
            return targets;
        }
    }
}
