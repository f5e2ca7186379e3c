<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.platform.BeanHolder,com.elnoto.db.oid.OidDao,com.elnoto.db.oid.OidDto,org.apache.commons.lang3.StringEscapeUtils" %>
<%! static String esc(Object value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
    } %>
<% Object error = session.getAttribute("addOIDErrorMessage");
   session.removeAttribute("addOIDErrorMessage"); %>
<!DOCTYPE html>
<html>
<head><title>OID collections</title></head>
<body>
<h1>OID collections</h1>
<% if (error != null) { %>
<%-- the import lists the refused rows, escaped, between <br> --%>
<p><%= esc(StringEscapeUtils.unescapeHtml4(error.toString())).replace("&lt;br&gt;", "<br>") %></p>
<% } %>
<table>
<tr><th>Collection</th><th>OID</th><th>Descriptor</th><th>Syntax</th><th>Kind</th><th>Unit</th><th></th></tr>
<% for (OidDto oid : BeanHolder.getBean(OidDao.class).getOidCollection()) { %>
<tr><td><%= esc(oid.getOid_Collection()) %></td><td><%= esc(oid.getOid()) %></td><td><%= esc(oid.getObject_descriptor()) %></td><td><%= esc(oid.getSyntax()) %></td>
<td><%= esc(oid.getAttr_perf()) %></td><td><%= esc(oid.getPerf_unit()) %></td>
<td><form method="post" action="deleteoid"><input type="hidden" name="id" value="<%= oid.getId() %>"><button type="submit">Delete</button></form></td></tr>
<% } %>
</table>
<h2>Add an OID</h2>
<form method="post" action="addoidservlet">
    Collection <input type="text" name="oidCollection" required>
    OID <input type="text" name="oid" required>
    Descriptor <input type="text" name="object_descriptor">
    Syntax <input type="text" name="syntax">
    Kind <select name="attr_perf"><% for (OidDto.FieldType t : OidDto.FieldType.values()) { %><option><%= t %></option><% } %></select>
    Unit (performance only) <input type="text" name="perf_unit">
    <button type="submit">Add</button>
</form>
<h2>Import OIDs (CSV: collection, OID, descriptor, syntax, ATTRIBUTE or PERFORMANCE, unit)</h2>
<form method="post" action="importoids" enctype="multipart/form-data">
    <input type="file" name="file" accept=".csv" required>
    <button type="submit">Import</button>
</form>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
