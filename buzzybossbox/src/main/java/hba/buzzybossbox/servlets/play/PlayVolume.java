/*
 * Sets the requested player's volume from the volume parameter, answering with a small json object
 * when format is json, else leaving PlayBase's forward to render.
 */
package hba.buzzybossbox.servlets.play;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlayVolume extends PlayBase
{
    @Override
    protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        float vol;
        try
        {
            // A missing or unparsable value falls back to 0, so "7.5" sets 7.5 but "loud" sets 0.
            vol = volume != null ? Float.parseFloat(volume) : 0;
        }
        catch (NumberFormatException ex)
        {
            vol = 0;
        }

        reqPlayer.player.setVolume(vol);

        // A volume of "7" prints as {"volume": 7.0}, and closing the writer commits the response,
        // so PlayBase does not forward.
        if ("json".equals(format))
        {
            response.setContentType("text/json;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print("{\"volume\": " + vol + "}");
            out.close();
        }

        return true;
    }

}
