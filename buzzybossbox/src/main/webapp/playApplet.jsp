<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@page import="hba.audio.AudioFileContainer"%>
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
    String track = (String) request.getAttribute("trackFile");
    AudioFileContainer nowPlaying = (AudioFileContainer) request.getAttribute("nowPlaying");
    if ((track == null || track.isEmpty()) && nowPlaying != null) {
        track = nowPlaying.getAbsolutePath();
    }
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Buzzy Boss Box - Applet</title>
</head>
<body>
<h1>Play in the applet</h1>
<applet code="hba.audio.RtpAppletPlayer" archive="<%= root %>/hba.jar, <%= root %>/json.jar" width="300" height="60">
    <param name="track" value="<%= html(track) %>">
    <param name="port" value="<%= html(port) %>">
</applet>
<p><a href="<%= root %>/">Back to the list</a></p>
</body>
</html>
