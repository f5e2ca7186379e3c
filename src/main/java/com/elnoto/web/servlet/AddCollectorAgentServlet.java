/*
 * Handles the form that creates or updates a collector agent. doPost reads the form fields into a
 * CollectorAgentDto. When the session's login flag is set, it replaces the agent held in the
 * session; otherwise it adds a new agent through the collector agent service. It then updates the
 * VNN address and redirects to the login page. Last, it initialises the server keystore and
 * truststore if needed, whatever happened before.
 */
package com.elnoto.web.servlet;

import com.cysalio.service.ServiceFactory;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.RequestUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/addcollectoragent")
public class AddCollectorAgentServlet
    extends HttpServlet {

  private static Logger log = Logger.getLogger(AddCollectorAgentServlet.class.getName());

  private static final String LOG_IN_PAGE = "login.jsp";

  @Inject
  private CollectorAgentDao dao;

  @Inject
  private KeyStoreService keyStoreService;

  @Inject
  private TrustStoreService trustStoreService;

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String inputEmail = RequestUtils.findParameterByName(request, "inputEmail");
    String inputPassword = RequestUtils.findParameterByName(request, "inputPassword");
    String siteKey = RequestUtils.findParameterByName(request, "siteKey");
    String siteAdminName = RequestUtils.findParameterByName(request, "siteAdminName");
    String siteId = RequestUtils.findParameterByName(request, "siteId");
    String siteEmail = RequestUtils.findParameterByName(request, "siteEmail");
    String mailingAddress = RequestUtils.findParameterByName(request, "mailingAddress");
    String siteAddress = RequestUtils.findParameterByName(request, "siteAddress");
    String sitePhoneNumber = RequestUtils.findParameterByName(request, "sitePhoneNumber");
    String siteVms = RequestUtils.findParameterByName(request, "siteVms");
    String otherInfo = RequestUtils.findParameterByName(request, "otherInfo");
    String macAddress = RequestUtils.findParameterByName(request, "macAddress");
    String networkAddressMask = RequestUtils.findParameterByName(request, "networkAddressMask");
    RequestUtils.findParameterByName(request, "createDate");
    String companyName = RequestUtils.findParameterByName(request, "companyName");

    // TODO entered info validation !

    CollectorAgentDto collectorAgentDto = new CollectorAgentDto(inputEmail, inputPassword, siteKey, siteAdminName, siteId,
        siteEmail, mailingAddress, siteAddress, sitePhoneNumber, siteVms, otherInfo, macAddress, networkAddressMask, companyName);

    Boolean isLoggedIn = (Boolean) request.getSession().getAttribute("login");
    // A missing attribute counts as not logged in; the Boolean is then unboxed for the test below.
    isLoggedIn = isLoggedIn == null ? false : isLoggedIn.booleanValue();

    try {
      if (isLoggedIn) {
        // The agent stored under 'logged_collector_agent' is passed as the record to be replaced.
        CollectorAgentDto oldCollectorAgentDto = (CollectorAgentDto) request.getSession().getAttribute("logged_collector_agent");

        ServiceFactory.getCollectorAgentService().replaceCollectorAgent(oldCollectorAgentDto, collectorAgentDto);

        // companyName is set again after the replace call, and the new DTO becomes the session's
        // logged-in agent.
        collectorAgentDto.setCompanyName(companyName);
        request.getSession().setAttribute("logged_collector_agent", collectorAgentDto);

      }
      else {
        // entered CollectorAgent to database
        ServiceFactory.getCollectorAgentService().addCollectorAgent(collectorAgentDto);

      }

      // When vnnip.txt exists, its text is stored as the VNN address; otherwise a fixed default
      // address is stored.
      if (!FileSystemUtils.FileExists("vnnip.txt")) {
        dao.changeVnnIpAddress("https://reader.example");
      } else {
        dao.changeVnnIpAddress(FileSystemUtils.ReadTextFile("vnnip.txt"));
      }
      response.sendRedirect(LOG_IN_PAGE);

    } catch (Exception ex) {
      // Any failure in the steps above, including the redirect itself, writes this message plus
      // the exception text instead.
      response.getOutputStream().print("Error occured. Please fill all fields and create account again." + ex.getMessage());
    }

    // Initialize servers keystore
    try {
      // Runs whatever the outcome above, after the response has been redirected or written.
      if (!keyStoreService.isInitialized())
        keyStoreService.initializeKeyStore();
    } catch (Exception e) {
      log.error("Error initializing keystore", e);
    }

    // Initialize server truststore
    try {
      // The truststore is seeded with the first certificate of the keystore's chain, so it depends
      // on the keystore block above; any failure here is only logged.
      if (!trustStoreService.isInitialized()) {
        trustStoreService.initializeTrustStore();
        trustStoreService.addCertificate((X509Certificate) keyStoreService.getCertificateChain()[0]);
      }

    } catch (Exception e) {
      log.error("Error initializing truststore", e);
    }
  }

}
