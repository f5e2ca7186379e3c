/*
 * The outcome is reported through "worked" and "message" query parameters on the redirect to
 * SecureMode.jsp. The request and the in-memory buffer for each part are both capped at MAX_SIZE.
 */
package com.elnoto.web.servlet;

import com.elnoto.config.ConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.security.SSLService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

/**
 * This servlet allows uploading of a certificate, installs it as the key
 * store's certificate chain and adds it to the trust store.
 *
 */
@WebServlet("/secureMode/installCertificate")
public class InstallCertificateServlet
    extends HttpServlet
{
    /**
     * 1024 * 1024 is 1,048,576 bytes. This is both the size under which a part stays in memory and
     * the limit for the whole request; a larger request makes parseRequest throw, and that is
     * reported as a failed upload.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    @Inject
    private Logger log;

    @Inject
    private ConfigService configService;

    @Inject
    private KeyStoreService keyStoreService;

    @Inject
    private SSLService sslService;

    @Inject
    private TrustStoreService trustStoreService;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String message = "";
        boolean worked = false;

        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                DiskFileItemFactory factory = new DiskFileItemFactory();
                factory.setSizeThreshold(MAX_SIZE);
                // Parts above the in-memory threshold are written to this directory while the
                // request is parsed.
                factory.setRepository(new File(BasicConfig.tempDirName()));

                ServletFileUpload upload = new ServletFileUpload(factory);
                upload.setSizeMax(MAX_SIZE);

                // The list is untyped, so each element is cast to FileItem below.
                List fileItems = upload.parseRequest(request);
                for (Iterator i = fileItems.iterator(); i.hasNext(); ) {
                    FileItem fi = (FileItem) i.next();
                    if (!fi.isFormField()) {
                        // The BouncyCastle factory is used directly, and engineGenerateCertificate
                        // reads one certificate from the part's stream.
                        CertificateFactory certificateFactory = new CertificateFactory();
                        Certificate certificate = certificateFactory.engineGenerateCertificate(fi
                            .getInputStream());

                        // Each file part replaces the chain, so with several parts the key store
                        // ends with the last one's certificate.
                        keyStoreService.setCertificateChain(new Certificate[] { certificate });

                        // The cast requires an X.509 certificate, and by this point
                        // setCertificateChain has already run.
                        trustStoreService.addCertificate("cn=localhost", (X509Certificate) certificate);
                    }
                }

                // This line is reached once parsing and the loop finish, including when the
                // request held no file part.
                message = "Installed Certificate Successfully";
                worked = true;
            } catch (Exception ex) {
                log.error("Error parsing certificate", ex);
                // Only the exception's simple class name is shown. For example, an oversized
                // request gives a message such as "Upload Failed due to
                // SizeLimitExceededException".
                message = "Upload Failed due to " + ex.getClass().getSimpleName();
            }
        } else {
            log.error("No Certificate in request");
            message = "No Certificate Found";
        }

        // The message is URL-encoded as UTF-8, so "Installed Certificate Successfully" is sent as
        // "Installed+Certificate+Successfully".
        response.sendRedirect(request.getContextPath() + "/SecureMode.jsp?worked=" + worked + "&message=" + URLEncoder
            .encode(message, "UTF-8"));
    }
}
