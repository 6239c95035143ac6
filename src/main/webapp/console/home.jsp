<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="scui" uri="/WEB-INF/scui.tld" %>
<!DOCTYPE html>
<html>
<head>
<title>Home</title>
<scui:platformDependencies/>
<scui:dojoPlatformDependencies/>
</head>
<body>
<h1>Home</h1>
</body>
</html>
