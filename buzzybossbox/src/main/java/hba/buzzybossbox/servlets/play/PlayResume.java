/*
 * Resumes the requested player, then returns true so PlayBase reports its track, volume and
 * position as for other commands.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayResume extends PlayBase
{

    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        reqPlayer.player.resume();
        return true;
    }

}
