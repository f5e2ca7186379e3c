<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.web.servlet.DeleteStorStacMachineServlet" %>
<!DOCTYPE html>
<html>
<head><title>StorStacs</title></head>
<body>
<h1>StorStacs</h1>
<%@ include file="/WEB-INF/ra.jspf" %>
<% Boolean pingFailed = DeleteStorStacMachineServlet.getPingFailed(); %>
<% if (pingFailed != null) { %>
<p>Last removal: <%= pingFailed ? "the StorStac could not be pinged" : "the StorStac could not be reached" %>.</p>
<% } %>
<% if (ra == null) { %>
<p>No RA added yet.</p>
<% } else { %>
<h2>StorStacs on <%= esc(raIP) %></h2>
<table>
<tr><th>IP</th><th></th></tr>
<% for (String ip : ca.getStorStacIPs(ra.getIpAddress())) { %>
<tr><td><%= esc(ip) %></td>
<td><form method="post" action="deletestorstacmachine"><input type="hidden" name="raIP" value="<%= esc(raIP) %>"><input type="hidden" name="storstacip" value="<%= esc(ip) %>"><button type="submit">Delete</button></form></td></tr>
<% } %>
</table>
<h2>Add a StorStac</h2>
<form method="post" action="addstorstacmachine">
    <input type="hidden" name="raIP" value="<%= esc(raIP) %>">
    IP <input type="text" name="SSIP" required>
    Login <input type="text" name="SSLogin" required>
    Password <input type="password" name="SSPass" required>
    <button type="submit">Add</button>
</form>
<% } %>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
