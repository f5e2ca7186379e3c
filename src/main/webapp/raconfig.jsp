<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,java.util.Map,com.cysalio.communication.CACommunication,com.elnoto.libraries.config.raconfigitems.RAConfigItem,com.elnoto.platform.BeanHolder,com.elnoto.utils.InetAddressUtils,com.elnoto.web.servlet.SendRAConfigServlet,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String esc(Object value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
    }
%>
<% String raIp = request.getParameter(SendRAConfigServlet.RAIP);
   Map<String, List<RAConfigItem>> items = null;
   if (raIp != null && !raIp.trim().isEmpty()) {
       // The RA's options go into the session, where /sendRAConfig reads and edits them.
       items = BeanHolder.getBean(CACommunication.class).getRAConfigFromRA(InetAddressUtils.forString(raIp.trim()));
       session.setAttribute(SendRAConfigServlet.PARAM_FOR_CONFIG_OBJECTS, items);
   }
   String raMessage = SendRAConfigServlet.getRAMessage(); %>
<!DOCTYPE html>
<html>
<head><title>RA configuration</title></head>
<body>
<h1>RA configuration</h1>
<% if (raMessage != null) { %>
<p>RA reply: <%= esc(raMessage) %></p>
<% } %>
<form method="get" action="raconfig.jsp">
    <label>RA address <input type="text" name="RAIP" value="<%= esc(raIp) %>"></label>
    <button type="submit">Load</button>
</form>
<% if (raIp != null && !raIp.trim().isEmpty() && items == null) { %>
<p>Could not read the configuration of RA <%= esc(raIp) %>.</p>
<% } %>
<% if (items != null) { %>
<form method="post" action="/sendRAConfig">
    <input type="hidden" name="RAIP" value="<%= esc(raIp.trim()) %>">
<% for (Map.Entry<String, List<RAConfigItem>> section : items.entrySet()) { %>
    <h2><%= esc(section.getKey()) %></h2>
<%     for (RAConfigItem item : section.getValue()) { %>
    <label><%= esc(item.getConfigName()) %> <input type="text" name="<%= esc(item.generateHtmlID()) %>" value="<%= esc(item.getCurrentValue()) %>"></label><br>
<%     } %>
<% } %>
    <button type="submit">Send to RA</button>
</form>
<% } %>
</body>
</html>
