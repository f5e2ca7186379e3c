/*
 * Serves this system's certificate signing request as a PEM download. KeyStoreService builds the
 * request from the certificate attributes that ConfigService supplies. Its DER encoding is wrapped
 * in a PEM block labelled CERTIFICATE REQUEST and sent as application/octet-stream. Key store and
 * crypto failures become an HTTP 500 with a short message.
 */
package com.elnoto.web.servlet;

import com.elnoto.config.ConfigService;
import com.elnoto.libraries.security.keystore.KeyStoreService;

import java.io.IOException;
import java.io.Writer;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

@WebServlet("/secureMode/getSigningRequest")
public class GetSigningRequestServlet extends HttpServlet {
    @Inject private Logger log;
    @Inject private ConfigService configService;
    @Inject private KeyStoreService keyStoreService;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Set before getWriter, because a content type set after the writer is obtained no longer
        // changes the response's character encoding.
        response.setContentType(ContentType.APPLICATION_OCTET_STREAM.getMimeType());

        try {
            Writer writer = response.getWriter();
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", keyStoreService.getSigningRequest(configService.getCertAttributes()).getEncoded());
            PemWriter pemWriter = new PemWriter(writer);
            pemWriter.writeObject(pemObject);
            // Closing the PemWriter flushes its buffered text to the response writer and closes
            // that writer too.
            pemWriter.close();
            writer.flush();
        } catch (CertificateException |
        		UnrecoverableKeyException |
        		NoSuchAlgorithmException |
        		KeyStoreException |
        		NoSuchProviderException |
        		InvalidKeySpecException |
        		OperatorCreationException e) {

        log.error("Could not get signing request", e);
        // IOException is not caught here and leaves through doGet's throws clause.
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get signing request");
        }
    }
}
