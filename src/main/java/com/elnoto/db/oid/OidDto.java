/*
 * One OID row: its dotted number, its collection, a descriptor, its syntax, whether it is an
 * attribute or a performance value, and a unit. ORMLite fills in the id on insert, and
 * OidDaoImpl.insertOrUpdateOid uses that id to tell a new row from an update. isValid checks the
 * OID text, collection name and field type of a given instance.
 */
package com.elnoto.db.oid;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.regex.Pattern;

/**
 * One OID of an OID collection; stored in the oid table and sent to RAs as JSON.
 */
@DatabaseTable(tableName = "oid", daoClass = OidDaoImpl.class)
public class OidDto {

    public enum FieldType {
        ATTRIBUTE, PERFORMANCE
    }

    private static final Pattern DOTTED_DIGITS = Pattern.compile("\\.?\\d+(\\.\\d+)*");

    /**
     * Null until ORMLite inserts the row and fills in the generated key. setId lets a caller name
     * an existing row to update or delete.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String oid_Collection;
    @DatabaseField
    private String oid;
    @DatabaseField
    private String object_descriptor;
    @DatabaseField
    private String syntax;
    @DatabaseField
    private FieldType attr_perf;
    @DatabaseField
    private String perf_unit;

    public OidDto() {
        // empty constructor needed for sqlite
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getObject_descriptor() {
        return object_descriptor;
    }

    public String getSyntax() {
        return syntax;
    }

    public FieldType getAttr_perf() {
        return attr_perf;
    }

    public String getPerf_unit() {
        return perf_unit;
    }

    public String getOid_Collection() {
        return oid_Collection;
    }

    public void setOid_Collection(String oidCollection) {
        this.oid_Collection = oidCollection;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setObject_descriptor(String objectDescriptor) {
        this.object_descriptor = objectDescriptor;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public void setAttr_perf(FieldType attrPerf) {
        this.attr_perf = attrPerf;
    }

    public void setPerf_unit(String perfUnit) {
        this.perf_unit = perfUnit;
    }

    /**
     * Valid when the OID is dotted digits, the collection is named and the field type is set.
     */
    public boolean isValid(OidDto oid) {
        // Checks the argument's fields, not this instance's. The OID is trimmed before matching,
        // so " 1.3.6 " passes, and a collection name of only spaces fails.
        return oid.oid != null && DOTTED_DIGITS.matcher(oid.oid.trim()).matches()
                && oid.oid_Collection != null && !oid.oid_Collection.trim().isEmpty()
                && oid.attr_perf != null;
    }
}
