<%@page contentType="text/html" pageEncoding="UTF-8"%>
<%@page import="hba.audio.AudioFileContainer, java.net.URLEncoder, java.nio.charset.StandardCharsets, java.util.List"%>
<%!
    private String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String html(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String root = request.getContextPath();
    List<AudioFileContainer> audioList = (List<AudioFileContainer>) request.getAttribute("audioList");
    String status = (String) request.getAttribute("status");
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Buzzy Boss Box</title>
</head>
<body>
<h1>Buzzy Boss Box</h1>
<p>
    <a href="<%= root %>/">Tracks</a> |
    <a href="<%= root %>/?what=albums">Albums</a> |
    <a href="<%= root %>/?what=artists">Artists</a>
</p>
<% if (status != null) { %>
<p>Status: <%= html(status) %></p>
<% } %>
<% if (request.getAttribute("nextStepPlay") != null) {
       String selection = "action=play&type=" + enc((String) request.getAttribute("type"))
               + "&album=" + enc((String) request.getAttribute("album"))
               + "&artist=" + enc((String) request.getAttribute("artist"))
               + "&trackFile=" + enc(request.getParameter("trackFile"));
%>
<p>
    <a href="<%= root %>/play?<%= html(selection) %>">Play on the server</a> |
    <a href="<%= root %>/play?<%= html(selection) %>&amp;applet=true">Play in the applet</a>
</p>
<% } %>
<% if (audioList != null) { %>
<table>
    <tr><th></th><th>Artist</th><th>Album</th><th>Title</th><th>Track</th><th>Year</th></tr>
<%     for (AudioFileContainer item : audioList) {
           String link = "/play?action=play&type=track&trackFile=" + enc(item.getAbsolutePath());
           String linkText = "Play";
           if (item.containerType == AudioFileContainer.ContainerType.ALBUM) {
               link = "/playlist?type=album&album=" + enc(item.album) + "&artist=" + enc(item.artist);
               linkText = "Open";
           } else if (item.containerType == AudioFileContainer.ContainerType.ARTIST) {
               link = "/playlist?type=artist&artist=" + enc(item.artist);
               linkText = "Open";
           }
%>
    <tr>
        <td><a href="<%= root %><%= html(link) %>"><%= linkText %></a></td>
        <td><%= html(item.artist) %></td>
        <td><%= html(item.album) %></td>
        <td><%= html(item.title) %></td>
        <td><%= html(item.track) %></td>
        <td><%= html(item.year) %></td>
    </tr>
<%     } %>
</table>
<% } %>
</body>
</html>
