/*
 * Steps the requested player back to its previous track, then returns true so PlayBase renders the
 * play state as usual.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayPrevious extends PlayBase {

    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        reqPlayer.player.previousTrack();
        return true;
    }

}
