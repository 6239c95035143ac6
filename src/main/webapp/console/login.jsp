<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%!
	private static String html(Object value) {
		if (value == null) {
			return "";
		}
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
%>
<%
	String error = (String) request.getAttribute("ERROR_MESSAGE");
	Object referrer = request.getAttribute("scui-login-page-referrer");
	if (referrer == null) {
		referrer = request.getParameter("scui-login-page-referrer");
	}
	// Login_Failed is also what a page that needs a user gets before anyone tried to log in.
	boolean showError = error != null && error.length() > 0
			&& (request.getParameter("UserId") != null || !"Login_Failed".equals(error));
%>
<!DOCTYPE html>
<html>
<head>
<title>Login</title>
</head>
<body>
<h1>Login</h1>
<% if (showError) { %>
<p id="error"><%= html(error) %></p>
<% } %>
<form method="post" action="<%= html(request.getContextPath()) %>/console/login.jsp">
	<input type="hidden" name="scui-login-page-referrer" value="<%= html(referrer) %>">
	<p><label>User ID <input type="text" name="UserId" value="<%= html(request.getParameter("UserId")) %>"></label></p>
	<p><label>Password <input type="password" name="Password"></label></p>
	<p><input type="submit" value="Login"></p>
</form>
</body>
</html>
