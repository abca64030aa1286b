package hba.buzzybossbox.servlets.play;

import hba.audio.AudioFileContainer;
import hba.audio.HbaPlayer;
import hba.buzzybossbox.logic.PlayerContainer;
import hba.buzzybossbox.logic.Players;
import hba.util.PingPong;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for all play handling servlets.
 * 
 */
abstract class PlayBase extends HttpServlet {
    /**
     * Request parameters are kept in fields, which one servlet instance shares, so processRequest
     * handles one request at a time.
     */
    protected String server; 
    protected String trackFile;
    protected String album;
    protected String artist;
    protected String type;
    protected String volume;
    protected String format;
    protected String applet;
    protected int    rtpPort = 5004;
    /**
     * Only PlayStart assigns a play list; the other subclasses leave whatever an earlier request
     * set here.
     */
    protected List<AudioFileContainer> playList = null;
    protected boolean streaming = false;
    protected PlayerContainer reqPlayer;
    
    
    /**
     * Runs the action against reqPlayer. Returning false ends the request with no attributes set
     * and no forward.
     */
    protected abstract boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException;

    /** 
     * Processes requests for both HTTP GET and POST methods.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // tell the ping-pong server the port of this server, once
        PingPong pingPongServer = PingPong.getSingletonInstance();
        // Zero means no port has been recorded yet, so the first request's port is the one kept.
        if (pingPongServer.getServerPort() == 0) 
            pingPongServer.setServerPort(request.getServerPort());
        
        getParameters(request);
        getRequestedPlayer(request);
        
        // process must run before setRequestAttributes so the attributes show the player state
        // after the action.
        if (!process(request, response))
            return;        
        setRequestAttributes(request);
        
        String nextPage;
        // The applet check wins over streaming and json; streaming and json requests get no
        // forward because process has already written the response, as has a streaming start
        // that also asks for the applet.
        if ("true".equals(applet))
            nextPage = "/playApplet.jsp";
        else if (streaming)
            nextPage = null; 
        else if ("json".equals(format))
            nextPage = null; 
        else
            nextPage = "/play.jsp";

        if (nextPage == null || response.isCommitted())
            return;
        
        // forward to the jsp
        request.getRequestDispatcher(nextPage).forward(request, response);
    }
    
    private void getParameters(HttpServletRequest request)
    {
        // get the request parameters
        server = request.getParameter("server");    
        trackFile = request.getParameter("trackFile");
        album = request.getParameter("album");
        artist = request.getParameter("artist");
        type = request.getParameter("type");
        volume = request.getParameter("volume");         
        format = request.getParameter("format");                 
        applet = request.getParameter("applet");                     

        String portStr = request.getParameter("port");
        try
        {
            // A missing port gives null and a non-number fails to parse; both throw
            // NumberFormatException and fall back to 5004.
            rtpPort = Integer.parseInt(portStr);
        }
        catch (NumberFormatException ex)
        {
            rtpPort = 5004;
        }      
    }
    
    /**
     * Streaming requests get an HbaPlayer per remote host, sending to the rtp port.
     * All other requests use the player registered for the context path.
     * 
     */
    private void getRequestedPlayer(HttpServletRequest request)
    {
        Players players = Players.getInstance();
        // Streaming players are keyed by remote host, and the other players by context path, in
        // the same Players registry.
        if ("stream".equals(server))
        {
            String remoteHost = request.getRemoteHost();
            reqPlayer = players.getPlayer(remoteHost);
            // The first streaming request from a host creates its player with the rtp port of that
            // request; later requests reuse it.
            if (reqPlayer == null) 
            {
                reqPlayer = new PlayerContainer();
                reqPlayer.player = new HbaPlayer(remoteHost, rtpPort);
                players.addPlayer(remoteHost, reqPlayer);               
            }
            streaming = true;
        }
        else
        {
            // If no player is registered for this context path, reqPlayer is null and the later
            // player calls throw.
            reqPlayer = players.getPlayer( request.getContextPath());
            streaming = false;
        }         
    }
    
    private void setRequestAttributes(HttpServletRequest request)
    {
        // if nothing is playing yet, show the first entry of the play list
        AudioFileContainer nowPlaying = reqPlayer.player.getNowPlaying();

        // The play list is used only as a fallback when the player reports nothing playing, and
        // only if the list is non-empty.
        if (nowPlaying == null && playList != null && playList.size() > 0)
            nowPlaying = playList.get(0);

        // some additional data, need for the jsp
        float volumeLevel = reqPlayer.player.getVolume()/10.0F;                 
        long lengthInMs = reqPlayer.player.getLengthInMs(); 
        long currentPossInMs = reqPlayer.player.getCurrentPossInMs(); 

        // set the request attributes
        request.setAttribute("trackFile", trackFile);
        request.setAttribute("nowPlaying", nowPlaying);
        request.setAttribute("volumeLevel", volumeLevel);
        request.setAttribute("lengthInMs", lengthInMs);
        request.setAttribute("currentPossInMs", currentPossInMs);
    }
    
    /** 
     * Handles the HTTP GET method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP POST method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
     
}
