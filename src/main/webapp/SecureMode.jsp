<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.config.CAConfigService,com.elnoto.platform.BeanHolder,org.apache.commons.lang3.StringEscapeUtils" %>
<% CAConfigService ca = BeanHolder.getBean(CAConfigService.class);
   String message = request.getParameter("message"); %>
<!DOCTYPE html>
<html>
<head><title>Secure Mode</title></head>
<body>
<h1>Secure Mode</h1>
<% if (message != null) { %>
<p><%= "true".equals(request.getParameter("worked")) ? "Done" : "Failed" %>: <%= StringEscapeUtils.escapeHtml4(message) %></p>
<% } %>

<h2>SSL (port <%= ca.getSecurePort() %>)</h2>
<p>Secure mode is <%= ca.isSecureSockets() ? "on" : "off" %>.</p>
<form method="post" action="/secureMode">
    <input type="hidden" name="method" value="activation">
    <input type="hidden" name="active" value="<%= !ca.isSecureSockets() %>">
    <button type="submit"><%= ca.isSecureSockets() ? "Deactivate" : "Activate" %></button>
</form>

<h2>Subject name</h2>
<p>Signing request subject: <%= StringEscapeUtils.escapeHtml4(String.join(",", ca.getCertAttributes())) %></p>
<form method="post" action="/secureMode">
    <input type="hidden" name="method" value="setSubjectName">
    <input type="text" name="subjectName" required>
    <button type="submit">Set subject name</button>
</form>

<h2>Remote access</h2>
<p>Remote access is <%= ca.isRemoteAccess() ? "on" : "off" %>.</p>
<form method="post" action="/secureMode">
    <input type="hidden" name="method" value="remoteAccess">
    <button type="submit"><%= ca.isRemoteAccess() ? "Turn off" : "Turn on" %></button>
</form>

<h2>Certificate</h2>
<p><a href="/secureMode/getSigningRequest" download="collectoragent.csr">Download signing request</a></p>
<form method="post" action="/secureMode/installCertificate" enctype="multipart/form-data">
    <input type="file" name="certificate" required>
    <button type="submit">Install certificate</button>
</form>
<form method="post" action="/secureMode/restartSSL">
    <button type="submit">Restart SSL</button>
</form>
<p><a href="/index.jsp">Back</a></p>
</body>
</html>
