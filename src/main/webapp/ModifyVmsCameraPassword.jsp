<%@ page contentType="text/html;charset=UTF-8" import="com.cysalio.communication.CACommunication,com.elnoto.db.systeminfo.SystemInfoDao,com.elnoto.db.systeminfo.SystemInfoDto,com.elnoto.platform.BeanHolder,com.google.gson.JsonObject,java.util.List,org.apache.commons.lang3.StringEscapeUtils" %>
<%! private static String value(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? StringEscapeUtils.escapeHtml4(json.get(name).getAsString()) : "";
    } %>
<% CACommunication communication = BeanHolder.getBean(CACommunication.class);
   String success = (String) session.getAttribute("changeVmsPasswordSuccessMessage");
   String error = (String) session.getAttribute("changeVmsPasswordErrorMessage");
   session.removeAttribute("changeVmsPasswordSuccessMessage");
   session.removeAttribute("changeVmsPasswordErrorMessage"); %>
<!DOCTYPE html>
<html>
<head><title>VMS Logins</title></head>
<body>
<h1>VMS Logins</h1>
<% if (success != null) { %><p><%= StringEscapeUtils.escapeHtml4(success) %></p><% } %>
<% if (error != null) { %><p>Error: <%= StringEscapeUtils.escapeHtml4(error) %></p><% } %>
<% for (SystemInfoDto ra : BeanHolder.getBean(SystemInfoDao.class).getSystemInfoCollection()) {
       String raIP = ra.getIpAddress().getHostAddress();
       String serial = ra.getV2SerialNumber() == null ? "" : StringEscapeUtils.escapeHtml4(ra.getV2SerialNumber());
       List<String> login = communication.getVmsLogin(ra.getIpAddress());
       JsonObject dbLogin = communication.getVmsDbLogin(ra.getIpAddress()); %>
<h2><%= StringEscapeUtils.escapeHtml4(ra.getSystemName()) %> (<%= raIP %>)</h2>
<h3>VMS login</h3>
<form method="post" action="/sendVmsLoginInfo">
    <input type="hidden" name="raIP" value="<%= raIP %>">
    VMS serial number <input type="text" name="serialNumber" value="<%= serial %>" required>
    User <input type="text" name="login" value="<%= login == null ? "" : StringEscapeUtils.escapeHtml4(login.get(0)) %>" required>
    Password <input type="password" name="pass" value="<%= login == null ? "" : StringEscapeUtils.escapeHtml4(login.get(1)) %>" required>
    <button type="submit">Save</button>
</form>
<h3>VMS database login</h3>
<form method="post" action="/sendVmsDbLoginInfo">
    <input type="hidden" name="raIP" value="<%= raIP %>">
    VMS serial number <input type="text" name="serialNumber" value="<%= serial %>" required>
    User <input type="text" name="login" value="<%= value(dbLogin, "login") %>">
    Password <input type="password" name="pass" value="<%= value(dbLogin, "password") %>">
    Database IP <input type="text" name="ipAddress" value="<%= value(dbLogin, "ipAddress") %>">
    Port <input type="text" name="port" value="<%= value(dbLogin, "port") %>">
    <button type="submit">Save</button>
</form>
<h3>Change a camera's password in the VMS</h3>
<form method="post" action="/modifyVmsCameraPassword">
    <input type="hidden" name="raIP" value="<%= raIP %>">
    Camera IP <input type="text" name="cameraIP" required>
    New password <input type="password" name="cameraNewPassword" required>
    <button type="submit">Change</button>
</form>
<% } %>
<p><a href="/AddMultiple/CameraPasswords.jsp">Camera passwords</a></p>
<p><a href="/index.jsp">Back</a></p>
</body>
</html>
