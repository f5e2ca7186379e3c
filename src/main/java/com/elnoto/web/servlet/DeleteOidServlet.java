/*
 * Deletes one stored OID by its numeric id through OidDao, then redirects to
 * ModifyOIDCollections.jsp whether or not that worked.
 */
package com.elnoto.web.servlet;

import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.libraries.utils.RequestUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class DeleteOidServlet
 */
@WebServlet("/deleteoid")
public class DeleteOidServlet extends HttpServlet {
	private static Logger log = Logger.getLogger(DeleteOidServlet.class.getName());
	
	@Inject private OidDao dao;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String id  = RequestUtils.findParameterByName(request , "id");
			log.debug("Id to be delete is : "+id);
			// Only the id is set on the DTO passed to deleteOid.
			OidDto oidToDelete = new OidDto();
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric id such
			// as "abc", so nothing is deleted and the catch stores addOIDErrorMessage in the
			// session.
			oidToDelete.setId(Integer.parseInt(id));
			dao.deleteOid(oidToDelete);
		} catch (Exception ex) {
			log.error("", ex);
			request.getSession().setAttribute("addOIDErrorMessage", "Failed to delete OID: " + ex.getMessage());
		}
		response.sendRedirect("ModifyOIDCollections.jsp");
	}
}
