/*
 * Stops the requested player and returns true, so PlayBase still sets the page attributes and
 * forwards as after any command.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stop playing.
 */
public class PlayStop extends PlayBase {


    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException    
    {
        reqPlayer.player.stop();
        return true;
    }
}
