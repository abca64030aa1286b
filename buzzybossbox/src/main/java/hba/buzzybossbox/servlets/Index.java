/*
 * Builds the music listing page. Each request first records its server port in the shared PingPong
 * instance if none is set yet. It then reads the tagged files and status from the Tagger and picks
 * a list by the "what" parameter: one sorted entry per album and artist pair, one sorted entry per
 * artist, or the full track list. indexing does the grouping by keying a Hashtable and keeping the
 * first track seen for each key. The list and status go to musicList.jsp as request attributes.
 */
package hba.buzzybossbox.servlets;

import hba.audio.AudioFileContainer;
import hba.buzzybossbox.logic.Tagger;
import hba.util.PingPong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Index extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The port is set only while PingPong still holds 0, so the first request handled by any
        // of these servlets fixes it, unless Startup already set it from a system property.
        PingPong pingPongServer = PingPong.getSingletonInstance();
        if (pingPongServer.getServerPort() == 0) {
            pingPongServer.setServerPort(request.getServerPort());
        }
        String what = request.getParameter("what");
        List<AudioFileContainer> list = null;
        Tagger tagger = Tagger.getInstance();
        String status;
        if (tagger != null) {
            List<AudioFileContainer> musicList = tagger.getTaggedFiles();
            status = tagger.getStatus();
            // Any value other than "albums" or "artists", including a missing parameter, passes
            // the tagged list through as the Tagger returned it, without sorting.
            if ("albums".equals(what)) {
                list = new ArrayList<AudioFileContainer>();
                Enumeration<AudioFileContainer> audioEnum = indexing(musicList,
                        AudioFileContainer.ContainerType.ALBUM);
                while (audioEnum.hasMoreElements()) {
                    AudioFileContainer elm = audioEnum.nextElement();
                    if (elm != null) {
                        list.add(elm);
                    }
                }
                // Sorting is needed because a Hashtable enumerates its values in no defined order.
                Collections.sort(list);
            } else if ("artists".equals(what)) {
                list = new ArrayList<AudioFileContainer>();
                Enumeration<AudioFileContainer> audioEnum = indexing(musicList,
                        AudioFileContainer.ContainerType.ARTIST);
                while (audioEnum.hasMoreElements()) {
                    AudioFileContainer elm = audioEnum.nextElement();
                    if (elm != null) {
                        list.add(elm);
                    }
                }
                Collections.sort(list);
            } else {
                list = musicList;
            }
        } else {
            // With no Tagger the audioList attribute stays null, so musicList.jsp gets a null
            // list.
            status = "Not known";
        }
        request.setAttribute("status", status);
        request.setAttribute("audioList", list);
        request.getRequestDispatcher("musicList.jsp").forward(request, response);
    }

    /**
     * Returns one new container per distinct key, with containerType set to the requested
     * grouping; tracks with no key are dropped, and the result comes unsorted.
     */
    private Enumeration<AudioFileContainer> indexing(List<AudioFileContainer> musicList,
            AudioFileContainer.ContainerType containerType) {
        Hashtable<String, AudioFileContainer> hashList = new Hashtable<String, AudioFileContainer>();
        // Loop over the tracks to put it into the list by container type (album or artist)
        for (AudioFileContainer track : musicList) {
            String key = null;
            String albumFromTrack = null;
            String artistFromTrack = null;
            switch (containerType) {
                case ALBUM:
                    albumFromTrack = track.album;
                    key = track.album;
                    artistFromTrack = track.artist;
                    // if the album and artist is set make a key for this combination
                    if (artistFromTrack != null && key != null) {
                        // Example: album "Blue" by artist "Joni" gives the key "Blue - Joni",
                        // while the same album with no artist gives just "Blue", so the two stay
                        // separate groups.
                        key += " - " + artistFromTrack;
                    }
                    break;
                case ARTIST:
                    artistFromTrack = track.artist;
                    key = track.artist;
                    albumFromTrack = track.album;
                    break;
                default:
                    break;
            }
            // well if the file contains no useful information  we skip it
            if(key == null) {
                continue;
            }
            // if the key does not exist yet, add a container for it
            if (!hashList.containsKey(key)) {
                AudioFileContainer afc = new AudioFileContainer(track.file, track.coverImg);
                afc.album = albumFromTrack;
                afc.artist = artistFromTrack;
                afc.year = track.year;
                afc.containerType = containerType;
                hashList.put(key, afc);
            }
        }
        return hashList.elements();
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
