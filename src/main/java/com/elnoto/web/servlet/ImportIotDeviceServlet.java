/*
 * Accepts a multipart upload of a CSV of device configurations and copies the uploaded file part
 * to a temporary file. It parses the file into device records and sends to the RA named by the
 * "raIP" parameter each record whose IP validates and whose OID group isValid accepts. isValid
 * checks the group against the collection names read through the DAO and rewrites it to the stored
 * spelling, so the device is changed before it is sent. Rejected records and failures are reported
 * in the "addDeviceErrorMessage" session attribute, and the request then redirects to
 * ModifyIOTDevices.jsp.
 */
package com.elnoto.web.servlet;

import com.cysalio.communication.CACommunication;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.libraries.utils.RequestUtils;
import com.elnoto.libraries.utils.ValidationUtils;
import com.elnoto.utils.CsvParserUtils;
import com.elnoto.utils.InetAddressUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class ImportIotDeviceServlet
 */
@WebServlet("/importiotdevice")
public class ImportIotDeviceServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(ImportIotDeviceServlet.class
            .getName());

    @Inject
    private OidDao dao;

    @Inject
    private CACommunication caCommunication;

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     * response)
     */
    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException,
            IOException {
        File file = null;
        HttpSession session = request.getSession();
        // This runs outside the try below, so an exception while resolving the address leaves
        // doPost without setting a session message or redirecting.
        InetAddress raIP = InetAddressUtils.forString(RequestUtils
                .findParameterByName(request, "raIP"));
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                List<FileItem> multiparts = new ServletFileUpload(
                        new DiskFileItemFactory())
                        .parseRequest(request);
                // Only the last file part is kept: each earlier temporary file is deleted before
                // the next one is created.
                for (FileItem item : multiparts) {
                    if (!item.isFormField()) {
                        String fileName = new File(item.getName()).getName();
                        // For "devices.csv" the prefix is "devices_" and the suffix ".csv", and
                        // createTempFile puts a generated part between them. A one-letter base
                        // name such as "a.csv" gives the two-character prefix "a_", which
                        // createTempFile rejects; the outer catch handles that.
                        String fileNamePrefix = FilenameUtils
                                .getBaseName(fileName) + "_";
                        String fileNameSuffix = "." + FilenameUtils
                                .getExtension(fileName);
                        if (file != null) file.delete();
                        file = File.createTempFile(fileNamePrefix,
                                fileNameSuffix);
                        item.write(file);
                    }
                }
                if (null != file) {
                    CsvParserUtils csvParser = new CsvParserUtils();
                    String inValidStr = "";
                    List<DeviceConfigDto> devicedto = csvParser.parseDevices(
                            file);
                    ArrayList<String> inValidDtos = new ArrayList<String>();
                    for (DeviceConfigDto device : devicedto) {
                        // The IP check comes first, so isValid and its database read only run for
                        // records with a valid IP. A record that passes may already carry a
                        // rewritten OID group when it is sent.
                        if (ValidationUtils.validateIp(device.getIp()) && isValid(device)) {
                            caCommunication.addDeviceToRA(raIP, device);
                        } else {
                            inValidDtos.add(device.getIp() + " " + device.getOidGroup());
                            // The inValidDtos entry added above makes the check after the loop
                            // true, so that later message replaces this one.
                            session.setAttribute(
                                    "addDeviceErrorMessage",
                                    "Error in processing the entire file. Please validate the content.");
                        }
                    }
                    for (String s : inValidDtos) {
                        // Each entry is HTML-escaped but the "<br>" separators are not, so the
                        // stored message holds line-break markup.
                        inValidStr += StringEscapeUtils.escapeHtml4(s) + "<br>";
                    }
                    if (inValidDtos.size() > 0) {
                        session.setAttribute(
                                "addDeviceErrorMessage",
                                "Failed to process entire file. OID GROUP NOT VALID : <br>"
                                + inValidStr);
                    }

                }
            } catch (Exception ex) {
                // This also covers a failure part way through the loop, and the devices already
                // sent to the RA stay sent.
                session.setAttribute("addDeviceErrorMessage",
                        "Error in processing the entire file. Please validate the content.");
            }
            // The temporary file is removed whether parsing succeeded or failed.
            if (file != null) file.delete();

        } else {
            session.setAttribute("addDeviceErrorMessage",
                    "Sorry this Servlet only handles file upload request");
        }
        response.sendRedirect("ModifyIOTDevices.jsp");
    }

    /**
     * Returns true when the group is null, empty, matches a known collection name ignoring case,
     * or is a comma list whose parts all match, and rewrites the group to the stored names. With
     * known names {"Power","Temp"}, "power" becomes "Power". "power, temp" becomes "Power," and
     * then "Power", and next "Temp,Power", so the parts come out in reverse order. Any unmatched
     * part makes the result false.
     */
    private boolean isValid(DeviceConfigDto device) {
        boolean exists = true;

        try {
            String OidCollection = device.getOidGroup();
            // The whole OID table is read again for every device checked.
            List<OidDto> oidList = dao.getOidCollection();
            Set<String> uniqueOidCollectionNames = new HashSet<String>();
            for (int i = 0; i < oidList.size(); i++) {
                uniqueOidCollectionNames.add(oidList.get(i).getOid_Collection());
            }
            for (String oid : uniqueOidCollectionNames) {
                // If stored names differ only in case, the one iterated last wins, and HashSet
                // iteration order is unspecified.
                if (OidCollection != null && oid.toLowerCase().equals(OidCollection.toLowerCase())) {
                    device.setOidGroup(oid);
                }
            }
            OidCollection = device.getOidGroup();
            // A null or empty group is not rejected here.
            if (!uniqueOidCollectionNames.contains(OidCollection) && OidCollection != null && !OidCollection
                    .isEmpty()) {
                exists = false;
            }

            if (OidCollection != null && OidCollection.contains(",")) {
                String newOid = "";
                String[] str = OidCollection.split(",");
                // A comma list is decided only by its parts, so this discards the whole-string
                // result from above.
                exists = true;
                for (String s : str) {
                    boolean known = false;
                    for (String oid : uniqueOidCollectionNames) {
                        if (oid.toLowerCase().equals(s.toLowerCase().trim())) {
                            newOid = oid + "," + newOid;
                            known = true;
                        }
                    }
                    // This removes the trailing comma left when the first part matched.
                    newOid = newOid.replaceAll(",$", "");
                    device.setOidGroup(newOid);
                    exists = exists && known;
                }
            }
        } catch (Exception e) {
            // Any failure, such as the DAO read, makes the device invalid and is printed to
            // standard output rather than to the logger.
            System.out.println("Exception in isValid Device: " + e);
            exists = false;
        }
        return exists;
    }

}
