<%@ page contentType="text/html;charset=UTF-8" import="com.cysalio.service.ServiceFactory,com.elnoto.config.uptime.CAUptimeService,com.elnoto.db.systeminfo.SystemInfoDto,com.elnoto.platform.BeanHolder,org.apache.commons.lang3.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Collector Agent</title></head>
<body>
<h1>Collector Agent</h1>
<p>Up for <%= BeanHolder.getBean(CAUptimeService.class).getUptime() %> s.
    <a href="config.jsp">Settings</a> <a href="ModifySwitchAddresses.jsp">RA devices</a> <a href="login.jsp">Edit the site</a></p>
<h2>Recording agents</h2>
<table>
<tr><th>Name</th><th>Address</th><th>Description</th></tr>
<% for (SystemInfoDto ra : ServiceFactory.getSystemInfoService().getSystemInfoCollection()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(ra.getSystemName()) %></td>
    <td><%= ra.getIpAddress() == null ? "" : ra.getIpAddress().getHostAddress() %></td>
    <td><%= StringEscapeUtils.escapeHtml4(ra.getDescription()) %></td></tr>
<% } %>
</table>
<form method="post" action="getVNNStatus"><button type="submit">VNN status</button></form>
<form method="post" action="send"><input type="hidden" name="method" value="fullSendStatus"><button type="submit">Send progress</button></form>
</body>
</html>
