<%@ page contentType="text/html;charset=UTF-8" import="com.elnoto.config.CAConfigService,com.elnoto.db.config.ConfigDao,com.elnoto.platform.BeanHolder,com.elnoto.utils.CAUtils,com.elnoto.utils.ProxyClass,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    // The options of a select; the stored value is selected.
    static String options(String[][] choices, ConfigDao dao, String key) {
        String current;
        try {
            current = dao.getValueByKey(key);
        } catch (Exception e) {
            current = null;
        }
        StringBuilder b = new StringBuilder();
        for (String[] c : choices) {
            b.append("<option value=\"").append(c[0]).append(c[0].equals(current) ? "\" selected>" : "\">")
                    .append(c[1]).append("</option>");
        }
        return b.toString();
    }

    static String esc(Object value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
    }
%>
<% ConfigDao configDao = BeanHolder.getBean(ConfigDao.class);
   ProxyClass proxy = BeanHolder.getBean(ProxyClass.class); %>
<!DOCTYPE html>
<html>
<head><title>Settings</title></head>
<body>
<h1>Settings</h1>
<p><a href="index.jsp">Home</a> <a href="raconfig.jsp">RA configuration</a></p>
<% if (Boolean.TRUE.equals(request.getAttribute("configDataSet"))) { %>
<p>Settings saved.</p>
<% } %>

<form method="post" action="/setConfig">
    <label>Cache size <select name="CACHE_SIZE"><%= options(CAConfigService.DEFAULT_CACHE_SIZES, configDao, "CacheSize") %></select></label><br>
    <label>Send interval <select name="SEND_INTERVAL"><%= options(CAConfigService.DEFAULT_INTERVAL_OPTIONS, configDao, "IntervalLength") %></select></label><br>
    <label>Fast camera alert <select name="FAST_CAMERA_INTERVAL"><%= options(CAConfigService.DEFAULT_CAMERA_FAST_ALERT_OPTIONS, configDao, "CameraFastAlert") %></select></label><br>
    <button type="submit">Save settings</button>
</form>

<h2>Proxy</h2>
<form method="post" action="/setProxyInfo">
    <label>Address <input type="text" name="proxyurl" value="<%= esc(proxy.getUrl()) %>"></label><br>
    <label>Port <input type="text" name="proxyport" value="<%= esc(proxy.getPort()) %>"></label><br>
    <label>User <input type="text" name="proxyUsername" value="<%= esc(proxy.getUsername()) %>"></label><br>
    <label>Password <input type="password" name="proxyPass" value="<%= esc(proxy.getAsteriskPassword()) %>"></label><br>
    <button type="submit">Save proxy</button> (an empty address turns the proxy off)
</form>

<h2>VNN address</h2>
<form method="post" action="/modvnnip">
    <input type="text" name="vnnIP" value="<%= esc(BeanHolder.getBean(CAUtils.class).getVNNIP()) %>">
    <button type="submit">Save VNN address</button> (empty: the default address)
</form>
</body>
</html>
