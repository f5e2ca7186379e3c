/*
 * Fetches a certificate signing request from another system and passes it on as a PEM download.
 * The system is looked up in SystemInfoDao by the address parameter. A request with an empty
 * attribute set is posted to its secureMode getSigningRequest endpoint through the WebUtils
 * qualified with SecureContext.Agent, and the returned request is PEM-encoded as CERTIFICATE
 * REQUEST. Caught failures are only logged.
 */
package com.elnoto.web.servlet;

import com.elnoto.api.json.SecureModeGetCSRRequest;
import com.elnoto.api.json.SecureModeGetCSRResponse;
import com.elnoto.config.ConfigService;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashSet;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

@WebServlet(urlPatterns = "/systemInfo/getSigningRequest")
public class GetSystemInfoSigningRequestServlet extends HttpServlet {
    @Inject private Logger log;
    @Inject private ConfigService configService;
    @Inject private SystemInfoDao systemInfoDao;
	@Inject @SecureContext.Agent private WebUtils webUtils;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Only the first address value is used; with no address parameter the map gives null,
            // and the resulting NullPointerException is not among the caught types.
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(InetAddressUtils.forString(request.getParameterMap().get("address")[0]));

            SecureModeGetCSRRequest requestJson = new SecureModeGetCSRRequest();
            // An empty set, not null, is sent as the attributes.
            requestJson.setAttributes(new HashSet<>());
            
            SecureModeGetCSRResponse responseJson = webUtils.httpPostForNewApi(systemInfoDto.getURI(),
            																	"/secureMode",
            																	"getSigningRequest",
            																	requestJson);

            // The content type is set only once the reply has arrived, so a caught failure leaves
            // a response with no body, no content type and the default status.
            response.setContentType(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
            Writer writer = response.getWriter();
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", responseJson.getRequest().getEncoded());
            PemWriter pemWriter = new PemWriter(writer);
            pemWriter.writeObject(pemObject);
            // Closing the PemWriter flushes the PEM text into the response writer and closes that
            // writer too.
            pemWriter.close();
            writer.flush();
        } catch ( SQLException | URISyntaxException
        		| ClassCastException e) { // ClassCastException: the RA's reply was a failure
        log.error("Could not get signing request", e);
        }
    }
}
