// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.vnnjsonobjects;

/** Top-level blob sent to the VNN (uploads, alerts, keep-alives). */
public class CompanyName {
    public Site site;
    public String Command;
    public String companyName;
    public boolean updateCheck;
}
