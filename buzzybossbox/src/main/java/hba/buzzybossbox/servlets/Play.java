/*
 * Controls playback through two players: a server player registered under the context path, and a
 * per-client stream player keyed by the remote host. The action parameter picks play, stop, pause,
 * resume, next, previous or volume. When streamit is "true", transport actions go to the stream
 * player instead of the server player. A play action looks the tracks up in the Tagger. When
 * streaming, it answers with the audio format as JSON; otherwise it plays on the server player.
 * Afterwards the server player's position and volume go into request attributes for the chosen
 * JSP, if there is one.
 */
package hba.buzzybossbox.servlets;

import hba.audio.AudioFileContainer;
import hba.audio.HbaPlayer;
import hba.buzzybossbox.logic.PlayerContainer;
import hba.buzzybossbox.logic.Players;
import hba.buzzybossbox.logic.Tagger;
import hba.util.PingPong;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Play extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        PingPong pingPongServer = PingPong.getSingletonInstance();
        if (pingPongServer.getServerPort() == 0) {
            pingPongServer.setServerPort(request.getServerPort());
        }

        String trackFile = request.getParameter("trackFile");
        String album = request.getParameter("album");
        String artist = request.getParameter("artist");
        String type = request.getParameter("type");
        String action = request.getParameter("action");
        String streamit = request.getParameter("streamit");
        String applet = request.getParameter("applet");
        String volume = request.getParameter("volume");
        String format = request.getParameter("format");
        String portStr = request.getParameter("port");

        // applet wins over streamit, and streamit over format=json; a null nextPage means the
        // response is written directly here or left empty.
        String nextPage;
        if ("true".equals(applet)) {
            nextPage = "playApplet.jsp";
        } else if ("true".equals(streamit)) {
            nextPage = null;
        } else if ("json".equals(format)) {
            nextPage = null;
        } else {
            nextPage = "play.jsp";
        }

        Players players = Players.getInstance();
        // The server player must already be registered, as Startup.init does; it is used below
        // without a null check.
        PlayerContainer serverPlayer = players.getPlayer(request.getContextPath());
        String remoteHost = request.getRemoteHost();
        PlayerContainer streamPlayer = players.getPlayer(remoteHost);
        // A client's stream player is created on its first request with port 5004; later requests
        // from the same host reuse it, along with any RTP port set on it.
        if (streamPlayer == null) {
            streamPlayer = new PlayerContainer();
            streamPlayer.player = new HbaPlayer(remoteHost, 5004);
            players.addPlayer(remoteHost, streamPlayer);
        }
        List<AudioFileContainer> playList = null;
        if ("play".equals(action)) {
            // The server player is stopped on every play action, even when the new list goes to
            // the stream player or to an applet.
            serverPlayer.player.stop();
            Tagger tagger = Tagger.getInstance();
            // Returning here, or below when no tracks match, skips both the JSON output and the
            // forward, so the response stays empty.
            if (tagger == null) {
                return;
            }
            // The album branch passes artist through even when it is null; the artist branch
            // requires only the artist.
            if ("album".equals(type) && album != null) {
                playList = tagger.getAlbum(album, artist);
            } else if ("artist".equals(type) && artist != null) {
                playList = tagger.getArtist(artist);
            } else if (trackFile != null) {
                AudioFileContainer theContainer = tagger.getTrack(trackFile);
                if (theContainer != null) {
                    playList = new ArrayList<AudioFileContainer>();
                    playList.add(theContainer);
                }
            }
            if (playList == null) {
                return;
            }
            if ("true".equals(streamit)) {
                int rtpPort = 0;
                try {
                    // Integer.parseInt also throws NumberFormatException on null, so a missing
                    // port ends up as 0 and the player keeps its current RTP port.
                    rtpPort = Integer.parseInt(portStr);
                } catch (NumberFormatException ex) {
                    rtpPort = 0;
                }
                if(rtpPort != 0) {
                    streamPlayer.player.setRtpPort(rtpPort);
                }
                streamPlayer.player.playList(playList);

                // wait a second to start stream and setup audio format
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                // The stream's audio format is written and the writer closed here; unless applet
                // is also "true", nextPage is null, so the method returns after setting
                // attributes.
                response.setContentType("text/json;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(streamPlayer.player.getAudioFormatInJson());
                out.close();
            } else if (!"true".equals(applet)) {
                serverPlayer.player.playList(playList);
            }
        } else if ("stop".equals(action)) {
            if ("true".equals(streamit)) {
                streamPlayer.player.stop();
            } else {
                serverPlayer.player.stop();
            }
        } else if ("pause".equals(action)) {
            if ("true".equals(streamit)) {
                streamPlayer.player.pause();
            } else {
                serverPlayer.player.pause();
            }
        } else if ("resume".equals(action)) {
            if ("true".equals(streamit)) {
                streamPlayer.player.resume();
            } else {
                serverPlayer.player.resume();
            }
        } else if ("next".equals(action)) {
            if ("true".equals(streamit)) {
                streamPlayer.player.nextTrack();
            } else {
                serverPlayer.player.nextTrack();
            }
        } else if ("previous".equals(action)) {
            if ("true".equals(streamit)) {
                streamPlayer.player.previousTrack();
            } else {
                serverPlayer.player.previousTrack();
            }
        } else if ("volume".equals(action)) {
            float vol;
            try {
                vol = volume != null ? Float.parseFloat(volume) : 0;
            } catch (NumberFormatException ex) {
                // A missing volume, or one that cannot be parsed, falls back to 0.
                vol = 0.0f;
            }
            // Volume is always applied to the server player, whatever streamit says; for example
            // volume=7.5 with format=json writes {"volume": 7.5}, and "abc" writes 0.0.
            serverPlayer.player.setVolume(vol);
            if ("json".equals(format)) {
                response.setContentType("text/json;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print("{\"volume\": " + vol + "}");
                out.close();
            }
        }

        AudioFileContainer nowPlaying = serverPlayer.player.getNowPlaying();
        // Right after a play action the player may not report a current track yet, so the first
        // track of the new list is shown instead.
        if (nowPlaying == null && playList != null && playList.size() > 0) {
            nowPlaying = playList.get(0);
        }
        // The player's volume is divided by ten for the page, for example 5 becomes 0.5.
        float volumeLevel = serverPlayer.player.getVolume() / 10.0f;
        long lengthInMs = serverPlayer.player.getLengthInMs();
        long currentPossInMs = serverPlayer.player.getCurrentPossInMs();
        request.setAttribute("trackFile", trackFile);
        request.setAttribute("nowPlaying", nowPlaying);
        request.setAttribute("volumeLevel", volumeLevel);
        request.setAttribute("lengthInMs", lengthInMs);
        request.setAttribute("currentPossInMs", currentPossInMs);

        // The attributes above are set even when no page follows, and are unused in that case.
        if (nextPage == null) {
            return;
        }
        request.getRequestDispatcher(nextPage).forward(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
