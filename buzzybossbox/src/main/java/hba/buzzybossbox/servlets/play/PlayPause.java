/*
 * Pauses the requested player, and returning true lets PlayBase still report the now-playing
 * track, volume and position to the page.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pause current track.
 * 
 */
public class PlayPause extends PlayBase {
   
    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        reqPlayer.player.pause();
        return true;
    }

}
