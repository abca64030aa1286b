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
    AudioFileContainer nowPlaying = (AudioFileContainer) request.getAttribute("nowPlaying");
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Buzzy Boss Box - Playing</title>
</head>
<body>
<h1>Now playing</h1>
<% if (nowPlaying != null) { %>
<p>
    Title: <span id="title"><%= html(nowPlaying.title) %></span><br>
    Artist: <span id="artist"><%= html(nowPlaying.artist) %></span><br>
    Album: <span id="album"><%= html(nowPlaying.album) %></span>
</p>
<% } else { %>
<p>Nothing is playing.</p>
<% } %>
<p>
    Volume: <span id="volume"><%= String.format("%.1f", request.getAttribute("volumeLevel")) %></span><br>
    Position: <span id="position"><%= request.getAttribute("currentPossInMs") %></span> of
    <span id="length"><%= request.getAttribute("lengthInMs") %></span> ms
</p>
<p>
    <a href="<%= root %>/play/stop">Stop</a> |
    <a href="<%= root %>/play/pause">Pause</a> |
    <a href="<%= root %>/play/resume">Resume</a> |
    <a href="<%= root %>/play/previous">Previous</a> |
    <a href="<%= root %>/play/next">Next</a> |
    <a href="<%= root %>/play/refresh">Refresh</a>
</p>
<form action="<%= root %>/play/volume" method="get">
    Volume (0-100): <input type="text" name="volume" size="4">
    <input type="submit" value="Set">
</form>
<p><a href="<%= root %>/">Back to the list</a></p>
</body>
</html>
