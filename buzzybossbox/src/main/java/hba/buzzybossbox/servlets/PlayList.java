/*
 * Shows the tracks for a selected album, artist or single file without playing them. Selection
 * follows Play's play action: album (with an optional artist), then artist, then trackFile. The
 * result, the selection parameters and a nextStepPlay flag are forwarded to musicList.jsp, so the
 * page can offer to play them. The server port is recorded in PingPong first, as in the other
 * servlets.
 */
package hba.buzzybossbox.servlets;

import hba.audio.AudioFileContainer;
import hba.buzzybossbox.logic.Tagger;
import hba.util.PingPong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayList extends HttpServlet {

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
        
        Tagger tagger = Tagger.getInstance();
        if (tagger == null) {
            // Without a Tagger the method returns before forwarding, leaving an empty response.
            return;
        }
        List<AudioFileContainer> playList = null;
        // If no branch matches, or the track is unknown, audioList is forwarded as null rather
        // than as an empty list.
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

        request.setAttribute("type", type);
        request.setAttribute("album", album);
        request.setAttribute("artist", artist);
        // nextStepPlay tells musicList.jsp that this list was chosen for playing, unlike Index's
        // browsing lists.
        request.setAttribute("nextStepPlay", true);
        request.setAttribute("audioList", playList);
        request.getRequestDispatcher("musicList.jsp").forward(request, response);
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
