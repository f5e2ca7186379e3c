/*
 * Holds one collector agent record mapped by ORMLite to the collectordata table, with the email as
 * primary key and every other column as text. The full constructor and setInputPassword salt an
 * MD5 of the plain password with a creation timestamp kept in createDate, so the hash and its date
 * travel together into the DAO's insert. Equality compares most descriptive fields, hashing uses
 * two of them, and toString renders the object as JSON.
 */
package com.elnoto.db.collectoragent;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnoto.libraries.utils.StringUtil;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.sql.Timestamp;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * daoClass makes ORMLite's DaoManager build CollectorAgentDaoImpl for this class.
 */
@DatabaseTable(tableName = "collectordata", daoClass = CollectorAgentDaoImpl.class)
public class CollectorAgentDto
{
    private static Logger log = Logger.getLogger(CollectorAgentDto.class.getName());

    /**
     * id = true makes this the primary key, so two records cannot share an email and queryForId
     * looks rows up by it.
     */
    @DatabaseField(id = true)
    private String inputEmail;

    @DatabaseField
    private String inputPasswordMd5;

    @DatabaseField
    private String siteKey;

    @DatabaseField
    private String siteAdminName;

    @DatabaseField
    private String siteId;

    @DatabaseField
    private String siteEmail;

    @DatabaseField
    private String mailingAddress;

    @DatabaseField
    private String siteAddress;

    @DatabaseField
    private String sitePhoneNumber;

    @DatabaseField
    private String siteVms;

    @DatabaseField
    private String otherInfo;

    @DatabaseField
    private String macAddress;

    @DatabaseField
    private String networkAddressMask;

    @DatabaseField
    private String createDate;

    @DatabaseField
    private String companyName;

    @DatabaseField
    private String vnnIp;

    /**
     * ORMLite builds rows through this no-argument constructor, so every field starts null until
     * the row's columns are filled in.
     */
    public CollectorAgentDto()
    {
        // empty constructor needed for sqlite
    }

    /**
     * Takes the plain password, not a hash, and has no createDate or vnnIp parameter: createDate
     * comes from setInputPassword and vnnIp starts empty.
     */
    public CollectorAgentDto(
            String inputEmail,
            String inputPassword,
            String siteKey,
            String siteAdminName,
            String siteId,
            String siteEmail,
            String mailingAddress,
            String siteAddress,
            String sitePhoneNumber,
            String siteVms,
            String otherInfo,
            String macAddress,
            String networkAddressMask,
            String companyName)
    {
        // A null email becomes the empty string, so a record built here never has a null key.
        if (inputEmail == null) this.inputEmail = "";
        else this.inputEmail = inputEmail;
        // With a null password, both inputPasswordMd5 and createDate stay null.
        setInputPassword(inputPassword);
        this.siteKey               = siteKey;
        this.siteAdminName         = siteAdminName;
        this.siteId                = siteId;
        this.siteEmail             = siteEmail;
        this.mailingAddress        = mailingAddress;
        this.siteAddress           = siteAddress;
        this.sitePhoneNumber       = sitePhoneNumber;
        this.siteVms               = siteVms;
        this.otherInfo             = otherInfo;
        this.macAddress            = macAddress;
        this.networkAddressMask    = networkAddressMask;
        this.companyName           = companyName;
        // Empty rather than null; equals treats the two as different.
        this.vnnIp                 = "";
    }

    // salted with the create date, as CollectorAgentServiceImpl checks it; the DAO stores this date
    public final void setInputPassword(String inputPassword) {
        // A null password leaves the existing hash and date untouched.
        if (inputPassword == null) return;
        // Each call takes a fresh timestamp, so setting the same password twice yields a different
        // salt and hash; Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form used as
        // the salt.
        this.createDate = new Timestamp(System.currentTimeMillis()).toString();
        // The date must be set before this line, since it is the salt passed here.
        this.inputPasswordMd5 = StringUtil.calculateMd5WithSalt(inputPassword, createDate);
    }

    /**
     * @return the inputEmail
     */
    public String getInputEmail()
    {
        return inputEmail;
    }

    /**
     * @param inputEmail the inputEmail to set
     */
    public void setInputEmail(String inputEmail)
    {
        // This is the primary key; changing it on a stored object makes id-based updates and
        // deletes target the row with the new email.
        this.inputEmail = inputEmail;
    }

    /**
     * @return the siteKey
     */
    public String getSiteKey() {
        return siteKey;
    }

    /**
     * @return the vnnIp
     */
    public String getVnnIp() {
        // The full constructor sets this to empty; the DAO's changeVnnIpAddress writes this column
        // for every row.
        return vnnIp;
    }

    /**
     * @param siteKey the siteKey to set
     */
    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    /**
     * @param vnnIp the vnnIp to set
     */
    public void setVnnIp(String vnnIp) {
        this.vnnIp = vnnIp;
    }

    /**
     * @return the siteAdminName
     */
    public String getSiteAdminName()
    {
        return siteAdminName;
    }

    /**
     * @param siteAdminName the siteAdminName to set
     */
    public void setSiteAdminName(String siteAdminName)
    {
        this.siteAdminName = siteAdminName;
    }

    /**
     * @return the siteId
     */
    public String getSiteId()
    {
        return siteId;
    }

    /**
     * @param siteId the siteId to set
     */
    public void setSiteId(String siteId)
    {
        this.siteId = siteId;
    }

    /**
     * @return the siteEmail
     */
    public String getSiteEmail()
    {
        return siteEmail;
    }

    /**
     * @param siteEmail the siteEmail to set
     */
    public void setSiteEmail(String siteEmail)
    {
        this.siteEmail = siteEmail;
    }

    /**
     * @return the mailingAddress
     */
    public String getMailingAddress()
    {
        return mailingAddress;
    }

    /**
     * @param mailingAddress the mailingAddress to set
     */
    public void setMailingAddress(String mailingAddress)
    {
        this.mailingAddress = mailingAddress;
    }

    /**
     * @return the siteAddress
     */
    public String getSiteAddress()
    {
        return siteAddress;
    }

    /**
     * @param siteAddress the siteAddress to set
     */
    public void setSiteAddress(String siteAddress)
    {
        this.siteAddress = siteAddress;
    }

    /**
     * @return the sitePhoneNumber
     */
    public String getSitePhoneNumber()
    {
        return sitePhoneNumber;
    }

    /**
     * @param sitePhoneNumber the sitePhoneNumber to set
     */
    public void setSitePhoneNumber(String sitePhoneNumber)
    {
        this.sitePhoneNumber = sitePhoneNumber;
    }

    /**
     * @return the siteVms
     */
    public String getSiteVms()
    {
        return siteVms;
    }

    /**
     * @param siteVms the siteVms to set
     */
    public void setSiteVms(String siteVms)
    {
        this.siteVms = siteVms;
    }

    /**
     * @return the otherInfo
     */
    public String getOtherInfo()
    {
        return otherInfo;
    }

    /**
     * @param otherInfo the otherInfo to set
     */
    public void setOtherInfo(String otherInfo)
    {
        this.otherInfo = otherInfo;
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress()
    {
        return macAddress;
    }

    /**
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * @return the networkAddressMask
     */
    public String getNetworkAddressMask()
    {
        return networkAddressMask;
    }

    /**
     * @param networkAddressMask the networkAddressMask to set
     */
    public void setNetworkAddressMask(String networkAddressMask)
    {
        this.networkAddressMask = networkAddressMask;
    }

    /**
     * @return the createDate
     */
    public String getCreateDate()
    {
        // Null until a password is set through setInputPassword or a stored row is loaded.
        return createDate;
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(String createDate)
    {
        // Does not recompute inputPasswordMd5, so the hash and its salt date can fall out of step.
        this.createDate = createDate;
    }

    /**
     * @return the inputPasswordMd5
     */
    public String getInputPasswordMd5()
    {
        return inputPasswordMd5;
    }

    /**
     * @param inputPasswordMd5 the inputPasswordMd5 to set
     */
    public void setInputPasswordMd5(String inputPasswordMd5)
    {
        // Stores a hash as given, with no salting and no change to createDate.
        this.inputPasswordMd5 = inputPasswordMd5;
    }

    /**
     * @return the companyName
     */
    public String getCompanyName()
    {
        return companyName;
    }

    /**
     * @param companyName the companyName to set
     */
    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        // Built only from inputEmail and siteId, both of which equals also compares, so equal
        // objects share a hash; with both null the result is 29 * (29 * 5) = 4205.
        hash = 29 * hash + Objects.hashCode(this.inputEmail);
        hash = 29 * hash + Objects.hashCode(this.siteId);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a CollectorAgentDto.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CollectorAgentDto other = (CollectorAgentDto) obj;
        // The password hash, createDate and macAddress are not compared, so records differing only
        // in those count as equal.
        if (!Objects.equals(this.inputEmail, other.inputEmail)) {
            return false;
        }
        if (!Objects.equals(this.siteKey, other.siteKey)) {
            return false;
        }
        if (!Objects.equals(this.siteAdminName, other.siteAdminName)) {
            return false;
        }
        if (!Objects.equals(this.siteId, other.siteId)) {
            return false;
        }
        if (!Objects.equals(this.siteEmail, other.siteEmail)) {
            return false;
        }
        if (!Objects.equals(this.mailingAddress, other.mailingAddress)) {
            return false;
        }
        if (!Objects.equals(this.siteAddress, other.siteAddress)) {
            return false;
        }
        if (!Objects.equals(this.sitePhoneNumber, other.sitePhoneNumber)) {
            return false;
        }
        if (!Objects.equals(this.siteVms, other.siteVms)) {
            return false;
        }
        if (!Objects.equals(this.otherInfo, other.otherInfo)) {
            return false;
        }
        if (!Objects.equals(this.networkAddressMask, other.networkAddressMask)) {
            return false;
        }
        if (!Objects.equals(this.companyName, other.companyName)) {
            return false;
        }
        if (!Objects.equals(this.vnnIp, other.vnnIp)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Gson writes the instance fields, including the password hash; with Gson's default
        // settings static fields such as the logger are left out.
        return GsonUtils.getBasicGson().toJson(this);
    }

}
