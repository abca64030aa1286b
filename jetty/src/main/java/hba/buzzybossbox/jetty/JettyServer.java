/*
 * Runs an embedded Jetty server with one web application as a Java Service Wrapper application.
 * main hands a new instance to the wrapper, which calls start, then stop at shutdown. start finds
 * a properties file through a system property, and initServer builds the server and web context
 * from it. The server field links initServer, start and stop. controlEvent turns console close or
 * shutdown events into a wrapper stop when there is no native wrapper.
 */
package hba.buzzybossbox.jetty;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class JettyServer implements WrapperListener {

    /**
     * Set by initServer and used by start and stop; stays null if initServer fails before it is
     * built.
     */
    Server server = null;

    private JettyServer() {
    }

    /**
     * Builds the server and context without starting them; an unreadable file throws IOException,
     * which start catches.
     */
    public void initServer(String propertiesFile) throws IOException {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(propertiesFile)) {
            props.load(reader);
        }
        // Missing key falls back to 9180; a non-numeric value throws NumberFormatException, which
        // start catches, logs and reports to the wrapper as a failed start.
        int port = Integer.parseInt(props.getProperty("jetty.server.port", "9180"));
        Properties systemProperties = System.getProperties();
        // Copies the chosen port into the JVM-wide system properties, where other code in this
        // process can read it.
        systemProperties.setProperty("server.default.port", String.valueOf(port));
        server = new Server(port);
        // Passing the server as parent attaches the context as its handler; the war path and
        // context path each have a default.
        WebAppContext webContext = new WebAppContext(server, props.getProperty("web.app.context.file", "webapps/BuzzyBossBox.war"), props.getProperty("web.app.context.path", "/"));
        File tempDir = new File(props.getProperty("web.app.work.dir", "webapps/work"));
        webContext.setTempDirectory(tempDir);
        // Keeps the unpacked webapp, with the tag-db.json written into it, across restarts.
        webContext.setPersistTempDirectory(true);
    }

    public Integer start(String[] args) {
        Properties systemProp = System.getProperties();
        String jettyServerPropertiesFile = systemProp.getProperty("jetty.server.properties");
        if (jettyServerPropertiesFile == null) {
            Logger.getLogger(JettyServer.class.getName()).log(Level.WARNING, "No path was passed for the jetty-server.properties file (System properties = jetty.server.properties)");
            // A relative path, resolved against the working directory.
            jettyServerPropertiesFile = "jetty-server.properties";
            
        }
        try {
            initServer(jettyServerPropertiesFile);
            Logger.getLogger(JettyServer.class.getName()).log(Level.WARNING, "Jetty-server intialzied");
            server.start();
            Logger.getLogger(JettyServer.class.getName()).log(Level.WARNING, "Jetty-server started");
        } catch (Exception ex) {
            Logger.getLogger(JettyServer.class.getName()).log(Level.SEVERE, null, ex);
            // An exit code tells the wrapper that startup failed, so it stops the JVM.
            return 1;
        }
        // Returning null tells the wrapper startup succeeded.
        return null;
    }

    public int stop(int exitCode) {
        try {
            // Asks the wrapper to wait up to 60000 ms before it treats shutdown as hung.
            WrapperManager.signalStopping(60000);
            // If initServer failed before building the server, this throws, and the catch below
            // logs it.
            server.stop();
        } catch (Exception ex) {
            Logger.getLogger(JettyServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return exitCode;

    }

    public void controlEvent(int event) {
        // Under the native wrapper these events are handled by the wrapper itself, so nothing is
        // done here.
        if (WrapperManager.isControlledByNativeWrapper()) {

        } else {

            if ((event == WrapperManager.WRAPPER_CTRL_C_EVENT)
                || (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT)
                || (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
                // The wrapper then calls stop with exit code 0.
                WrapperManager.stop(0);

            }

        }

    }

    public static void main(String[] args) throws Exception {

        System.out.println("Starting");

        // Hands control to the wrapper, which calls start with these args and later stop.
        WrapperManager.start(new JettyServer(), args);
    }

}
