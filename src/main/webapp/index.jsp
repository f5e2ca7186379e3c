<%@ page contentType="text/html;charset=UTF-8" import="com.cysalio.service.ServiceFactory,com.elnoto.config.uptime.CAUptimeService,com.elnoto.db.systeminfo.SystemInfoDto,com.elnoto.platform.BeanHolder,org.apache.commons.lang3.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Collector Agent</title></head>
<body>
<h1>Collector Agent</h1>
<p>Up for <%= BeanHolder.getBean(CAUptimeService.class).getUptime() %> s.
    <a href="config.jsp">Settings</a> <a href="raconfig.jsp">RA settings</a> <a href="ModifySwitchAddresses.jsp">Switches</a>
    <a href="ModifyIOTDevices.jsp">IoT devices</a> <a href="ModifyStorStacAddresses.jsp">StorStacs</a> <a href="ModifyOIDCollections.jsp">OIDs</a>
    <a href="AddMultiple/CameraPasswords.jsp">Camera passwords</a> <a href="ModifyVmsCameraPassword.jsp">VMS logins</a>
    <a href="SecureMode.jsp">Secure mode</a> <a href="login.jsp">Edit the site</a></p>
<h2>Recording agents</h2>
<table>
<tr><th>Id</th><th>Name</th><th>Address</th><th>Description</th></tr>
<% for (SystemInfoDto ra : ServiceFactory.getSystemInfoService().getSystemInfoCollection()) { %>
<tr><td><%= ra.getId() %></td><td><%= StringEscapeUtils.escapeHtml4(ra.getSystemName()) %></td>
    <td><%= ra.getIpAddress() == null ? "" : ra.getIpAddress().getHostAddress() %></td>
    <td><%= StringEscapeUtils.escapeHtml4(ra.getDescription()) %></td></tr>
<% } %>
</table>
<form method="post" action="managesysteminfo">
    <select name="action"><option>ADDUPDATE</option><option>DELETE</option></select>
    Id (to update or delete) <input name="systemId"> Name <input name="systemName"> Address <input name="ipAddress">
    Description <input name="description"> <label><input type="checkbox" name="allowUpdates" value="1"> allow updates</label>
    <button type="submit">Save RA</button></form>
<form method="post" action="getVNNStatus"><button type="submit">VNN status</button></form>
<form method="post" action="send"><input type="hidden" name="method" value="fullSendStatus"><button type="submit">Send progress</button></form>
</body>
</html>
