<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.db.switchconfig.SwitchConfigDto" %>
<!DOCTYPE html>
<html>
<head><title>Switches</title></head>
<body>
<h1>Switches</h1>
<%@ include file="/WEB-INF/ra.jspf" %>
<%= message(session, "addSwitchErrorMessage") %>
<% if (ra == null) { %>
<p>No RA added yet.</p>
<% } else {
    List<SwitchConfigDto> switches = ca.getSwitchesFromRA(ra.getIpAddress()); %>
<h2>Switches on <%= esc(raIP) %></h2>
<% if (switches == null) { %>
<p>The RA did not answer.</p>
<% } else { %>
<table>
<tr><th>IP</th><th>Port</th><th>Probe</th><th>OID group</th><th></th></tr>
<% for (SwitchConfigDto s : switches) { %>
<tr><td><%= esc(s.getIp()) %></td><td><%= esc(s.getPort()) %></td><td><%= esc(s.getProbeType()) %></td><td><%= esc(s.getOidGroup()) %></td>
<td><form method="post" action="deleteswitch"><input type="hidden" name="raIP" value="<%= esc(raIP) %>"><input type="hidden" name="storstacip" value="<%= esc(s.getIp()) %>"><button type="submit">Delete</button></form></td></tr>
<% } %>
</table>
<% } %>
<h2>Add a switch</h2>
<form method="post" action="addswitch">
    <input type="hidden" name="raIP" value="<%= esc(raIP) %>">
    IP <input type="text" name="switchIP" value="<%= esc(session.getAttribute("switchIPAddress")) %>" required>
    Port <input type="number" name="switchPort" value="<%= esc(session.getAttribute("switchPortNumber")) %>">
    Community <input type="text" name="commString" value="<%= esc(session.getAttribute("switchCommunityName")) %>">
    Probe <select name="probeType"><%= options(SnmpDefinitions.ProbeType.values(), session.getAttribute("probeType")) %></select>
    OID groups <select name="switchOidGroup" multiple><%= options(oidGroups().toArray(), null) %></select>
    <br>SNMPv3: user <input type="text" name="username" value="<%= esc(session.getAttribute("username")) %>">
    auth <select name="authProtocol"><%= options(SnmpDefinitions.AuthProtocol.values(), session.getAttribute("authProtocol")) %></select>
    <input type="password" name="authPassword">
    privacy <select name="privacyProtocol"><%= options(SnmpDefinitions.PrivacyProtocol.values(), session.getAttribute("privacyProtocol")) %></select>
    <input type="password" name="privacyPassword">
    <button type="submit">Add</button>
</form>
<% } %>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
