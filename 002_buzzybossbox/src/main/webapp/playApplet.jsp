<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%!
    private String html(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String root = request.getContextPath();
    String port = request.getParameter("port") != null ? request.getParameter("port") : "5004";
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Buzzy Boss Box - Applet</title>
</head>
<body>
<h1>Play in the applet</h1>
<applet code="hba.audio.RtpAppletPlayer" archive="<%= root %>/hba.jar" width="300" height="60">
    <param name="track" value="<%= html((String) request.getAttribute("trackFile")) %>">
    <param name="port" value="<%= html(port) %>">
</applet>
<p><a href="<%= root %>/">Back to the list</a></p>
</body>
</html>
