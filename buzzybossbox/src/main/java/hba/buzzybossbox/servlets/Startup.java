/*
 * Sets up the shared application state when the servlet container initialises it, and tears it
 * down on destroy. init configures logging and starts a Tagger over the configured music
 * directories if none exists yet. It also starts the PingPong thread with its configured port and
 * registers a default HbaPlayer under the context path. The other servlets depend on that
 * registered player. As a request handler, Startup only records the server port and sends an empty
 * HTML body.
 */
package hba.buzzybossbox.servlets;

import hba.audio.HbaPlayer;
import hba.buzzybossbox.logic.AppLogger;
import hba.buzzybossbox.logic.PlayerContainer;
import hba.buzzybossbox.logic.Players;
import hba.buzzybossbox.logic.SetupProperties;
import hba.buzzybossbox.logic.Tagger;
import hba.util.PingPong;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Startup extends HttpServlet {

    @Override
    public void init() throws ServletException {
        super.init();
        ServletContext context = getServletContext();
        // Logging is configured before anything else so that the steps below can log.
        String realPath = context.getRealPath("/log4j.properties");
        AppLogger.init(new File(realPath), "BuzzyBossBox.Logger");
        AppLogger.log(Level.INFO, "BuzzyBossBox started!", null);

        Tagger tagger = Tagger.getInstance();
        SetupProperties props = new SetupProperties(super.getServletContext().getRealPath(""));
        
        if (tagger == null) {
            // The Tagger is created and started only when Tagger.getInstance returns null, so a
            // second init does not start another one.
            List<String> dirs = props.getMusicDirectories();
            String[] musicDirs = new String[dirs.size()];
            for (int i = 0; i < dirs.size(); i++) {
                musicDirs[i] = dirs.get(i);
            }
            tagger = new Tagger(super.getServletContext().getRealPath(""), musicDirs);
            tagger.start();
        }
        PingPong pingPongServer = PingPong.getSingletonInstance();
        if(!pingPongServer.isRunning()) {
            String prop = props.getProperty("ping.pong.port");
            // A missing or non-numeric ping.pong.port makes parseInt throw, and init then fails.
            int port = Integer.parseInt(prop);
            pingPongServer.setPingPongPort(port);
            Properties systemProperties = System.getProperties();
            // Without the server.default.port system property, the server port stays unset until
            // the first request records it.
            prop = systemProperties.getProperty("server.default.port");
            if(prop != null) {
                port = Integer.parseInt(prop);
                pingPongServer.setServerPort(port);
            }
            pingPongServer.setServerContextPath(context.getContextPath());
            pingPongServer.startThread();
        }
        Players players = Players.getInstance();
        // This registration under the context path is the server player that Play uses without a
        // null check.
        if(players.getPlayer(context.getContextPath()) == null) {
            PlayerContainer playerContainer = new PlayerContainer();
            playerContainer.player = new HbaPlayer();
            players.addPlayer(context.getContextPath(), playerContainer);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // destroy stops the Tagger only if one exists, but always stops the PingPong thread.
        Tagger tagger = Tagger.getInstance();
        if (tagger != null) {
            tagger.stop();
        }
        PingPong pingPongServer = PingPong.getSingletonInstance();
        pingPongServer.stopThread();
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PingPong pingPongServer = PingPong.getSingletonInstance();
        if (pingPongServer.getServerPort() == 0) {
            pingPongServer.setServerPort(request.getServerPort());
        }

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.close();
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
