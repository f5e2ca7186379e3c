<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Restarting SSL</title></head>
<body>
<h1>Restarting SSL</h1>
<p>The SSL listener restarts in a moment with the installed certificate.</p>
<p><a href="/SecureMode.jsp">Back to Secure Mode</a></p>
</body>
</html>
