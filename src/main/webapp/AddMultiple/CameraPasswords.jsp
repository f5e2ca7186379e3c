<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.fastalert.TriggerVulnerablePasswordCheck,com.elnoto.libraries.security.CredentialService,com.elnoto.platform.BeanHolder,com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto,org.apache.commons.lang3.StringEscapeUtils" %>
<% boolean triggered = "POST".equals(request.getMethod()) && request.getParameter("triggerVulnerableCheck") != null;
   if (triggered) {
       BeanHolder.getBean(TriggerVulnerablePasswordCheck.class).triggerCheck();
   }
   String importError = (String) session.getAttribute("addVmsPasswordErrorMessage");
   session.removeAttribute("addVmsPasswordErrorMessage"); %>
<!DOCTYPE html>
<html>
<head><title>Camera Passwords</title></head>
<body>
<h1>Camera Passwords</h1>
<% if (triggered) { %><p>Vulnerable password check triggered on every RA.</p><% } %>
<% if (importError != null) { %><p>VMS import failed: <%= StringEscapeUtils.escapeHtml4(importError) %></p><% } %>

<h2>Stored credentials</h2>
<table>
<% for (CredentialDto credential : BeanHolder.getBean(CredentialService.class).collectTransferObjects()) {
       String key = credential.getKey().toString();
       String prefix = key.substring(0, key.indexOf(':'));
       String identifier = key.substring(key.indexOf(':') + 1);
       String delete = "CAMERA".equals(prefix) ? "deleteCameraPassword" : "MANUFACTURER".equals(prefix) ? "deleteManufacturerPassword"
               : "DEFAULT".equals(prefix) ? "deleteDefaultPassword" : null; %>
<tr><td><%= prefix %></td><td><%= StringEscapeUtils.escapeHtml4(identifier) %></td><td>
<% if (delete != null) { %>
<form method="post" action="/password">
    <input type="hidden" name="method" value="<%= delete %>">
    <input type="hidden" name="identifier" value="<%= StringEscapeUtils.escapeHtml4(identifier) %>">
    <button type="submit">Delete</button>
</form>
<% } %>
</td></tr>
<% } %>
</table>

<h2>Camera password</h2>
<form method="post" action="/password">
    <input type="hidden" name="method" value="addCameraPassword">
    Camera IP <input type="text" name="cameraIP" required>
    User <input type="text" name="username" required>
    Password <input type="password" name="password" required>
    <button type="submit">Save</button>
</form>

<h2>Manufacturer password</h2>
<form method="post" action="/password">
    <input type="hidden" name="method" value="addManufacturerPassword">
    Manufacturer <input type="text" name="manufacturer" required>
    User <input type="text" name="username" required>
    Password <input type="password" name="password" required>
    <button type="submit">Save</button>
</form>

<h2>Default camera password</h2>
<form method="post" action="/password">
    <input type="hidden" name="method" value="addDefaultCameraPassword">
    User <input type="text" name="username" required>
    Password <input type="password" name="password" required>
    <button type="submit">Save</button>
</form>

<h2>RAs</h2>
<form method="post" action="/password">
    <input type="hidden" name="method" value="pushBackups">
    <button type="submit">Push the stored credentials to every RA</button>
</form>
<form method="post" action="/importVmsPassword">
    <button type="submit">Import camera passwords from each RA's VMS</button>
</form>
<form method="post" action="/AddMultiple/CameraPasswords.jsp">
    <input type="hidden" name="triggerVulnerableCheck" value="true">
    <button type="submit">Check cameras for vulnerable passwords</button>
</form>
<p><a href="/ModifyVmsCameraPassword.jsp">VMS logins and camera passwords in the VMS</a></p>
<p><a href="/index.jsp">Back</a></p>
</body>
</html>
