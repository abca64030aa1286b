/*
 * Routes the program's log calls to one log4j logger held in a static field. init builds the
 * instance once. The constructor names the logger and configures log4j only when the properties
 * file exists, then activates JavaLoggingRedirector. A missing file is reported on stderr, but the
 * logger is still assigned. log must run after init, because it calls through that field.
 */
package hba.buzzybossbox.logic;

import java.io.File;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AppLogger {
 
    private static Logger logger = null;

    private AppLogger(File propertiesFile, String loggerName) {
        logger = Logger.getLogger(loggerName);
        System.out.println(propertiesFile.getAbsolutePath());
        if (propertiesFile.exists()) {
            String path = propertiesFile.getAbsolutePath();
            PropertyConfigurator.configure(path);
            JavaLoggingRedirector.activate();
        }
        else {
            System.err.println("Logger not initialized cause file "
                    + "not found (" + propertiesFile.getAbsolutePath() + ")");
        }
    }

    /**
     * Only the first call has effect. Later calls, even with another file or logger name, are
     * ignored once the field is set.
     */
    public static final void init(File propertiesFile, String loggerName) {
        if (logger == null) {
            new AppLogger(propertiesFile, loggerName);
        }
    }

    public static synchronized void log(Level level, String msg, Throwable thrown) {
        if (level == null) {
            return;
        }

        // Only SEVERE, WARNING and INFO map to their own log4j level. Any other level, such as
        // FINE or CONFIG, is logged at DEBUG.
        if (level.intValue() == Level.SEVERE.intValue()) {
            logger.log(org.apache.log4j.Level.ERROR, msg, thrown);
        }
        else if (level.intValue() == Level.WARNING.intValue()) {
            logger.log(org.apache.log4j.Level.WARN, msg, thrown);
        }
        else if (level.intValue() == Level.INFO.intValue()) {
            logger.log(org.apache.log4j.Level.INFO, msg, thrown);
        }
        else {
            logger.log(org.apache.log4j.Level.DEBUG, msg, thrown);
        }
    }
}
