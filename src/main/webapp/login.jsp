<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.libraries.utils.VnnContact,com.elnoto.platform.BeanHolder,com.elnoto.utils.CAUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%
    // The registration form posts here: the site key is checked with the VNN, then the form goes on to /addcollectoragent.
    String registerError = null;
    if ("POST".equals(request.getMethod())) {
        try {
            BeanHolder.getBean(VnnContact.class).register(request.getParameter("siteKey"), BeanHolder.getBean(CAUtils.class).getVNNIP());
            request.getRequestDispatcher("/addcollectoragent").forward(request, response);
            return;
        } catch (VnnContact.BadKeyException | VnnContact.CouldNotReachVNNException e) {
            registerError = e.getMessage();
        }
    }
    String authenticationError = request.getParameter("authenticationError");
%>
<!DOCTYPE html>
<html>
<head><title>Collector Agent log in</title></head>
<body>
<h1>Log in</h1>
<% if (authenticationError != null) { %><p><%= StringEscapeUtils.escapeHtml4(authenticationError) %></p><% } %>
<form method="post" action="logincollectoragent">
    Email <input name="inputEmail"> Password <input type="password" name="inputPassword">
    <button type="submit">Log in</button>
</form>
<h2>Register the site</h2>
<% if (registerError != null) { %><p><%= StringEscapeUtils.escapeHtml4(registerError) %></p><% } %>
<form method="post" action="login.jsp">
<% for (String field : new String[] {"inputEmail", "inputPassword", "siteKey", "siteAdminName", "siteId", "siteEmail", "mailingAddress",
        "siteAddress", "sitePhoneNumber", "siteVms", "otherInfo", "macAddress", "networkAddressMask", "companyName"}) { %>
    <%= field %> <input name="<%= field %>"<%= field.equals("inputPassword") ? " type=\"password\"" : "" %>><br>
<% } %>
    <input type="hidden" name="createDate" value="">
    <button type="submit">Register</button>
</form>
<h2>Forgot password</h2>
<form method="get" action="forgotpassword">
    Email <input name="inputEmail"> <button type="submit">Send a new password</button>
</form>
</body>
</html>
