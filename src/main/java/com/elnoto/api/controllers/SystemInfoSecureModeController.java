/*
 * Drives a recording agent's secure mode through the agent's HTTP API and keeps the stored
 * system-info record in step. Each of the three endpoints looks up the agent's record by the
 * address in the command. Each answers with a SecureModeActiveRequest that carries the address and
 * the resulting flag, or an error text. Activation is a two-step exchange: the local certificate
 * is posted to the agent's register call, the agent's certificate comes back and is added to the
 * trust store, and only then is the complete call made over the agent's secure scheme and port.
 * Deactivation makes one call on the plain URI, while force only flips the stored flag without
 * contacting the agent.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.JsonResponse;
import com.elnoto.api.json.SecureModeActiveJson;
import com.elnoto.api.json.SecureModeActiveRequest;
import com.elnoto.api.json.SecureModeCertificateJson;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.commons.net.util.Base64;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * Switches the secure (SSL) mode of a recording agent on, off, or toggles the stored flag.
 */
@WebServlet(value = "/systemInfo/secureMode")
public class SystemInfoSecureModeController extends Controller
{
    @Inject
    private Logger log;
    @Inject
    private SystemInfoDao systemInfoDao;
    @Inject @SecureContext.Agent
    private WebUtils webUtils;
    @Inject
    private KeyStoreService keyStoreService;
    @Inject
    private TrustStoreService trustStoreService;

    /**
     * Failures are caught, logged and turned into an error text on the returned response. On
     * success, the response carries the address and the flag as stored after the update.
     */
    @Api
    public SecureModeActiveRequest activate(SecureModeActivateCommand cmd)
    {
        SecureModeActiveRequest response = new SecureModeActiveRequest();
        try
        {
            // A null record means the address is not known, and the response then carries only the
            // error.
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(cmd.getIpAddress());
            if(systemInfoDto == null) {
                response.setError("Could not get systeminfo for " + cmd.getIpAddressString());
                return response;
            }
            URI uri = systemInfoDto.getURI();
            SecureModeCertificateJson certificateJson = new SecureModeCertificateJson();
            // Sends the key store's current certificate as the Base64 text of its encoded bytes.
            // The same certificate id is saved on the record once activation succeeds.
            certificateJson.setCertificate(Base64.encodeBase64String(keyStoreService.getKeyStore().getCertificate(keyStoreService.getCurrentCertificateId()).getEncoded()));
            int count = 0;
            // JsonResponse: an RA that can't be reached gives a plain failed JsonResponse
            JsonResponse certificateJsonResponse = webUtils.httpPostForNewApi(uri,"secureMode","register",certificateJson);
            // Retries only while the call fails. The test count++ < 4 allows four retries after
            // the first post, so there are at most five posts with five-second pauses between
            // them, about 20 seconds of waiting in the worst case.
            while(!certificateJsonResponse.getWorked() && count++ < 4) {
                Thread.sleep(TimeUnit.MILLISECONDS.convert(5,TimeUnit.SECONDS));
                certificateJsonResponse = webUtils.httpPostForNewApi(uri,"secureMode","register",certificateJson);
            }
            if(certificateJsonResponse.getWorked()) {
                CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
                // The cast is made only after a successful reply, which carries the agent's own
                // certificate in Base64; it is decoded and parsed as X.509.
                InputStream bais = new ByteArrayInputStream(Base64.decodeBase64(((SecureModeCertificateJson) certificateJsonResponse).getCertificate()));
                X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(bais);

                // The agent's certificate must be in the trust store before the complete call,
                // which is the first call made over the secure scheme.
                trustStoreService.addCertificate(certificate);
                // Keeps the host and path of the stored URI and swaps only the scheme and port for
                // the record's secure ones.
                URI secureUri = new URIBuilder(uri).setScheme(systemInfoDto.getSecureScheme()).setPort(systemInfoDto.getSecurePort()).build();
                count = 0;
                JsonResponse completeResponse = webUtils.httpPostForNewApi(secureUri,"secureMode","complete",null);
                // Uses the same retry rule as the register call, so there are at most five posts
                // to the secure URI.
                while(!completeResponse.getWorked() && count++ < 4) {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(5,TimeUnit.SECONDS));
                    completeResponse = webUtils.httpPostForNewApi(secureUri,"secureMode","complete",null);
                }
                // Activation counts only when the agent confirms it is active. Only then is the
                // record marked secure and tied to the certificate id that was sent.
                if(completeResponse.getWorked() && ((SecureModeActiveJson) completeResponse).getActive()) {
                    systemInfoDto.setSecureSockets(true);
                    systemInfoDto.setCertificateId(keyStoreService.getCurrentCertificateId());
                    systemInfoDao.update(systemInfoDto);
                } else  {
                    // Any exception thrown by rethrowException is mapped by the catch blocks
                    // below.
                    completeResponse.rethrowException();
                }
                response.setIpAddress(cmd.getIpAddressString());
                // Reports the flag as stored on the record, so it reads true after the update
                // above.
                response.setActive(systemInfoDto.isSecureSockets());
            } else {
                certificateJsonResponse.rethrowException();
            }
        } catch (UnknownHostException e) {
            log.error("Could not get IP Address",e);
            response.setError("Could not get IP Address");
        } catch (SQLException e) {
            log.error("Could not get SystemInfo",e);
            response.setError("Could not get SystemInfo");
        } catch (SocketTimeoutException e) {
            log.error("Timed out setting secureMode",e);
            response.setError("Timed out setting secureMode");
        } catch (KeyStoreException | CertificateException e) {
            log.error("Error loading keystore",e);
            response.setError("Error loading keystore");
        } catch (URISyntaxException e) {
            log.error("Error building URI");
            response.setError("Error building URI");
        } catch (IllegalStateException e) {
            log.error("Error registering",e);
            response.setError("Error registering");
        } catch (Exception e) {
            log.error("There was an error during SSL activation",e);
            response.setError("Error during SSL activation",e);
        }
        return response;
    }

    /**
     * Unlike activate, this makes a single attempt over the record's plain URI, with no retry. A
     * failed call, or a reply that still reports active, becomes an IllegalStateException and the
     * text "Error deactivating". The stored flag is cleared only after the agent confirms.
     */
    @Api
    public SecureModeActiveRequest deactivate(SecureModeActivateCommand cmd)
    {
        SecureModeActiveRequest response = new SecureModeActiveRequest();
        try
        {
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(cmd.getIpAddress());
            if(systemInfoDto == null) {
                response.setError("Could not get systeminfo for " + cmd.getIpAddressString());
                return response;
            }
            URI uri = systemInfoDto.getURI();
            SecureModeActiveJson deactivateResponse = webUtils.httpPostForNewApi(uri,"secureMode","deactivate",null);
            if (deactivateResponse.getWorked() && !deactivateResponse.getActive()) {
                systemInfoDto.setSecureSockets(false);
                systemInfoDao.update(systemInfoDto);
            } else {
                throw new IllegalStateException("Failed deactivating SSL");
            }
            response.setIpAddress(cmd.getIpAddressString());
            response.setActive(systemInfoDto.isSecureSockets());
        } catch (SQLException e) {
            log.error("Could not get SystemInfo",e);
            response.setError("Could not get SystemInfo");
        }
        catch (URISyntaxException e) {
            log.error("Error building URI");
            response.setError("Error building URI");
        } catch (IllegalStateException e) {
            log.error("Error deactivating",e);
            response.setError("Error deactivating");
        }
        return response;
    }

    /**
     * Toggles the stored flag without contacting the agent: for example, a record stored as secure
     * is saved as not secure and the response reports false. The address is set before the lookup,
     * so error responses carry it too.
     */
    @Api
    public SecureModeActiveRequest force(SecureModeActivateCommand cmd)
    {
        SecureModeActiveRequest response = new SecureModeActiveRequest();
        response.setIpAddress(cmd.getIpAddressString());
        try
        {
            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(cmd.getIpAddress());
            if(systemInfoDto == null) {
                response.setError("Could not get systeminfo for " + cmd.getIpAddressString());
                return response;
            }
            if(systemInfoDto.isSecureSockets()) {
                systemInfoDto.setSecureSockets(false);
            } else {
                systemInfoDto.setSecureSockets(true);
            }
            systemInfoDao.update(systemInfoDto);
            response.setActive(systemInfoDto.isSecureSockets());
        } catch (SQLException e) {
            log.error("Could not get SystemInfo",e);
            response.setError("Could not get SystemInfo");
        } catch (IllegalStateException e) {
            log.error("Error deactivating",e);
            response.setError("Error deactivating");
        }
        return response;
    }

    /**
     * Reads the endpoint parameters from the validated request, which supplies the address as
     * text.
     */
    public static class SecureModeActivateCommand extends Controller.Command<SecureModeActiveRequest>
    {
        private Logger log = Logger.getLogger(SecureModeActivateCommand.class);
        public boolean getActive() {
            return validatedRequest.getActive();
        }

        /**
         * Parses the request's address text. On UnknownHostException it logs the text and returns
         * null instead of throwing.
         */
        @Validation
        public InetAddress getIpAddress() {
            try {
                return InetAddressUtils.forString(validatedRequest.getIpAddress());
            } catch (UnknownHostException e) {
                log.error("Error getting address: " + validatedRequest.getIpAddress(),e);
            }
            return null;
        }
        /**
         * Returns the raw text as sent, which responses and error messages use even when parsing
         * failed.
         */
        public String getIpAddressString()
        {
            return validatedRequest.getIpAddress();
        }
    }
}
