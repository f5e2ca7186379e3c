/*
 * Saves one OID entry posted from a form through the injected OidDao. doPost builds an OidDto from
 * the request parameters and writes it only when the oid text matches OID_PATTERN. It reports the
 * outcome in a JSON object with worked, errorMessage and errorDetails. Requests whose referer
 * contains OIDs.jsp receive that JSON; others are redirected to ModifyOIDCollections.jsp.
 */
package com.elnoto.web.servlet;

import com.google.gson.JsonObject;
import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.libraries.utils.RequestUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@WebServlet(value = "/addoidservlet")
public class AddOidServlet extends HttpServlet {
    private static Logger log = Logger.getLogger(AddOidServlet.class.getName());
    
    /**
     * Dotted digits, with an optional leading dot: "1.3.6.1.2.1" matches; "1.3.a", "1..3" and an
     * empty string do not.
     */
    static final Pattern OID_PATTERN = Pattern.compile("\\.?[0-9]+(\\.[0-9]+)*");

    @Inject
    private OidDao dao;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        HttpSession session = request.getSession();

        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("worked", true);

        try {
            String oidCollection = RequestUtils.findParameterByName(request, "oidCollection");

            String oid = RequestUtils.findParameterByName(request, "oid");
            String object_descriptor = RequestUtils.findParameterByName(request, "object_descriptor");
            String syntax = RequestUtils.findParameterByName(request, "syntax");
            // valueOf throws for a missing or unknown attr_perf. Only SQLException is caught
            // below, so that exception leaves doPost before any JSON is written or any redirect is
            // sent.
            OidDto.FieldType attrPerf = OidDto.FieldType.valueOf(RequestUtils.findParameterByName(request, "attr_perf"));
            String perf_unit = RequestUtils.findParameterByName(request, "perf_unit");
            
            OidDto newOid = new OidDto();
            newOid.setId(null);
            newOid.setOid_Collection(oidCollection);
            newOid.setOid(oid);
            newOid.setObject_descriptor(object_descriptor);
            newOid.setSyntax(syntax);
            newOid.setAttr_perf(attrPerf);
        

            // A unit is kept only for PERFORMANCE fields. Every other field type stores an empty
            // unit, even when perf_unit was sent.
            if(attrPerf.toString().equals("PERFORMANCE")) {
            	newOid.setPerf_unit(perf_unit);
            }
            else {
                newOid.setPerf_unit("");

            }
            
            // The pattern check runs after the DTO is built, so a rejected oid such as "1..3" or
            // null writes nothing and reports worked=false.
            if(oid != null && OID_PATTERN.matcher(oid).matches()) {
                dao.insertOrUpdateOid(newOid);
            }
            else {
                session.setAttribute("addOIDErrorMessage", "Failed to add OID/s. Please validate the content for OID : " + oid);

                jsonResponse.addProperty("worked", false);
                jsonResponse.addProperty("errorMessage", "Error - Failed to add OID");
                jsonResponse.addProperty("errorDetails", "Please validate the content for OID");
            }
            
            // These attributes are removed again after the try block of this same request, so they
            // do not outlast it.
            session.setAttribute("syntax", syntax);
            session.setAttribute("attr_perf", attrPerf);
            session.setAttribute("oidCollection", oidCollection);
            session.setAttribute("oid", oid);
            session.setAttribute("object_descriptor", object_descriptor);
            session.setAttribute("perf_unit", perf_unit);
            
        } catch (SQLException e) {
            // A database failure from insertOrUpdateOid is logged at debug level and reported with
            // a "CA: " prefix on its message.
            log.debug("OID ADD/EDIT EXCEPTION " + e );

            jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage", "Error - Failed to add OID");
            jsonResponse.addProperty("errorDetails", "CA: " + e.getMessage());

            jsonResponse.addProperty("worked", false);
            jsonResponse.addProperty("errorMessage", "Error - Failed to add OID");
            jsonResponse.addProperty("errorDetails", "CA: " + e.getMessage());
        }
        
        // This runs on both the normal path and the SQLException path, clearing every session key
        // the try block may have set, plus oidName.
        session.removeAttribute("syntax");
        session.removeAttribute("attr_perf");
        session.removeAttribute("oidCollection");
        session.removeAttribute("oid");
        session.removeAttribute("oidName");
        session.removeAttribute("object_descriptor");
        session.removeAttribute("perf_unit");

        // A missing referer becomes the text "null" here and does not match, so the request is
        // redirected.
        if (String.valueOf(request.getHeader("referer")).contains("OIDs.jsp")) {
            response.setContentType("application/json");
            response.getWriter().print(jsonResponse);
        } else
            response.sendRedirect("ModifyOIDCollections.jsp");
    }
}
