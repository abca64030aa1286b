package hba.buzzybossbox.servlets.play;

import hba.audio.AudioFileContainer;
import hba.buzzybossbox.logic.Tagger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayStart extends PlayBase
{
    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The player is stopped first, so even a request that finds no tracks leaves it stopped.
        reqPlayer.player.stop();
        Tagger tagger = Tagger.getInstance();
        if (tagger == null)
            return false;

        // Resetting here keeps a list from an earlier request from being replayed when nothing
        // matches.
        playList = null;
        // Choice order is album, then artist, then a single track; when the type matches but its
        // name is missing, the next branch is tried.
        if ("album".equals(type) && album != null)
        {
            playList = tagger.getAlbum(album, artist);
        }
        else if ("artist".equals(type) && artist != null)
        {
            playList = tagger.getArtist(artist);
        }
        else if (trackFile != null)
        {
            AudioFileContainer theContainer = tagger.getTrack(trackFile);
            if (theContainer != null)
            {
                playList = new ArrayList<>();
                playList.add(theContainer);
            }
        }

        // Returning false here sends no page and no json, so the client gets an empty response.
        if (playList == null)
            return false;

        // when streaming, answer with the audio format as json
        if (streaming)
        {
            // getParameters never leaves the port at zero, so this holds unless a port of 0 is
            // sent.
            if (rtpPort != 0)
                reqPlayer.player.setRtpPort(rtpPort);
            reqPlayer.player.playList(playList);

            // give the player a moment to start before asking for the format
            try
            {
                // Waits one second for the player to start, so the audio format can be read; an
                // interrupt just ends the wait early.
                Thread.sleep(1000);
            }
            catch (InterruptedException ignore)
            {
            }

            response.setContentType("text/json;charset=UTF-8");
            // Closing the writer commits the response, so processRequest must not forward after a
            // streaming start.
            PrintWriter out = response.getWriter();
            out.print(reqPlayer.player.getAudioFormatInJson());
            out.close();
        }
        else
        {
            reqPlayer.player.playList(playList);
        }

        return true;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP GET method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP POST method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo()
    {
        return "Short description";
    } // </editor-fold>

}
