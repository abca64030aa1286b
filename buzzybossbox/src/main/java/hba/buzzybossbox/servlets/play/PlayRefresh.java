/*
 * Changes nothing on the player, and returning true only makes PlayBase re-read its current state
 * into attributes for the page.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayRefresh extends PlayBase
{

    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return true;
    }

}
