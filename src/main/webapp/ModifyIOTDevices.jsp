<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.db.deviceconfig.DeviceConfigDto" %>
<!DOCTYPE html>
<html>
<head><title>IoT devices</title></head>
<body>
<h1>IoT devices</h1>
<%@ include file="/WEB-INF/ra.jspf" %>
<%= message(session, "addDeviceErrorMessage") %>
<% if (ra == null) { %>
<p>No RA added yet.</p>
<% } else {
    List<DeviceConfigDto> devices = ca.getDevicesFromRA(ra.getIpAddress()); %>
<h2>Devices on <%= esc(raIP) %></h2>
<% if (devices == null) { %>
<p>The RA did not answer.</p>
<% } else { %>
<table>
<tr><th>ID</th><th>IP</th><th>Name</th><th>Type</th><th>Probe</th><th>Port</th><th>OID group</th><th>Description</th><th></th></tr>
<% for (DeviceConfigDto d : devices) { %>
<tr><td><%= esc(d.getId()) %></td><td><%= esc(d.getIp()) %></td><td><%= esc(d.getDeviceName()) %></td><td><%= esc(d.getDeviceType()) %></td><td><%= esc(d.getProbeType()) %></td>
<td><%= esc(d.getSnmpPort()) %></td><td><%= esc(d.getOidGroup()) %></td><td><%= esc(d.getDescription()) %></td>
<td><form method="post" action="deletedevice"><input type="hidden" name="raIP" value="<%= esc(raIP) %>"><input type="hidden" name="storstacip" value="<%= esc(d.getIp()) %>"><button type="submit">Delete</button></form></td></tr>
<% } %>
</table>
<% } %>
<h2>Add or edit a device</h2>
<form method="post" action="addiotdevice">
    <input type="hidden" name="raIP" value="<%= esc(raIP) %>">
    ID (empty for a new device) <input type="number" name="deviceID">
    IP <input type="text" name="deviceIP" value="<%= esc(session.getAttribute("deviceIPAddress")) %>" required>
    Name <input type="text" name="deviceName" value="<%= esc(session.getAttribute("deviceName")) %>">
    Type <input type="text" name="deviceType" value="<%= esc(session.getAttribute("deviceType")) %>">
    Description <input type="text" name="description" value="<%= esc(session.getAttribute("description")) %>">
    <br>Probe <select name="probeType"><%= options(SnmpDefinitions.ProbeType.values(), session.getAttribute("probeType")) %></select>
    Port <input type="number" name="devicePort" value="<%= esc(session.getAttribute("deviceSnmpPortNumber")) %>">
    Community <input type="text" name="commString" value="<%= esc(session.getAttribute("deviceCommunityName")) %>">
    OID groups <select name="deviceOidGroup" multiple><%= options(oidGroups().toArray(), null) %></select>
    <br>SNMPv3: user <input type="text" name="username" value="<%= esc(session.getAttribute("username")) %>">
    auth <select name="authProtocol"><%= options(SnmpDefinitions.AuthProtocol.values(), session.getAttribute("authProtocol")) %></select>
    <input type="password" name="authPassword">
    privacy <select name="privacyProtocol"><%= options(SnmpDefinitions.PrivacyProtocol.values(), session.getAttribute("privacyProtocol")) %></select>
    <input type="password" name="privacyPassword">
    <button type="submit">Save</button>
</form>
<h2>Import devices (CSV: IP, name, type, probe type, description, port, community, OID group)</h2>
<form method="post" action="importiotdevice?raIP=<%= esc(raIP) %>" enctype="multipart/form-data">
    <input type="file" name="file" accept=".csv" required>
    <button type="submit">Import</button>
</form>
<% } %>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
