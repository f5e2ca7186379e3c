/*
 * Accepts a multipart CSV upload of OID records and keeps the last file part in a temporary file.
 * It parses the file into OidDto records and inserts or updates each record that passes its own
 * isValid check and matches OID_PATTERN. Rejected records are listed, HTML-escaped, in the
 * "addOIDErrorMessage" session attribute. The temporary file is then deleted and the request
 * redirects to ModifyOIDCollections.jsp.
 */
package com.elnoto.web.servlet;

import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.utils.CsvParserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
 * Servlet implementation class ImportOidCollectionServlet
 */
@WebServlet("/importoids")
public class ImportOidCollectionServlet extends HttpServlet {
    private static Logger log = Logger.getLogger(ImportOidCollectionServlet.class
        .getName());

    static final Pattern OID_PATTERN = Pattern.compile("\\.?[0-9]+(\\.[0-9]+)*");

    @Inject
    private OidDao dao;

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        File file = null;
        HttpSession session = request.getSession();
        String inValidStr = "";
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
                for (FileItem item : multiparts) {
                    if (!item.isFormField()) {
                        String fileName = new File(item.getName()).getName();
                        String fileNamePrefix = FilenameUtils.getBaseName(fileName) + "_";
                        String fileNameSuffix = "." + FilenameUtils.getExtension(fileName);
                        // With several file parts, each earlier temporary file is deleted, so only
                        // the last is parsed.
                        if (file != null) file.delete();
                        file = File.createTempFile(fileNamePrefix, fileNameSuffix);
                        item.write(file);
                    }
                }
                // File uploaded successfully

                if (null != file) {
                    CsvParserUtils csvParser = new CsvParserUtils();
                    List<OidDto> oidDtos = null;

                    // Only ArrayIndexOutOfBoundsException is caught here; other parse exceptions
                    // go to the outer catch, which sets the same message.
                    try {
                        oidDtos = csvParser.parseOids(file);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        log.debug("Exception caught");
                        session.setAttribute("addOIDErrorMessage",
                            "Error in processing the entire file. Please validate the content.");
                    }

                    ArrayList<String> inValidDtos = new ArrayList<String>();
                    for (OidDto newOid : oidDtos) {

                        // Accepted records are written as they are reached, so records stored
                        // before a rejected record or a later exception stay stored.
                        if (newOid.isValid(newOid) && OID_PATTERN.matcher(newOid.getOid()).matches()) {
                            dao.insertOrUpdateOid(newOid);
                        } else {
                            inValidDtos.add(newOid.getOid() + " " + newOid.getOid_Collection());

                        }
                    }
                    // Each entry is escaped before it is joined with literal "<br>" tags.
                    for (String s : inValidDtos) {
                        inValidStr += StringEscapeUtils.escapeHtml4(s) + "<br>";

                    }
                    if (inValidDtos.size() > 0) {

                        session.setAttribute("addOIDErrorMessage",
                            "Failed to process entire file. OID/s NOT VALID : <br>" + inValidStr);
                    }
                }
            } catch (Exception ex) {
                session.setAttribute("addOIDErrorMessage",
                    "Error in processing the entire file. Please validate the content.");
            }
            // The temporary file is deleted after both success and failure.
            if (file != null) file.delete();

        } else {
            // A request that is not multipart gets the same generic message as a failed parse.
            session.setAttribute("addOIDErrorMessage", "Error in processing the entire file. Please validate the content");
        }
        response.sendRedirect("ModifyOIDCollections.jsp");

    }

}
