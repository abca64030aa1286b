package hba.buzzybossbox.logic;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends what is logged through java.util.logging, as the audio library does, on to log4j.
 */
public class JavaLoggingRedirector {

    /**
     * Replaces the handlers of the root java.util.logging logger with one that calls AppLogger.
     */
    public static void activate() {
        Logger root = Logger.getLogger("");
        // Without this, the default console handler would also print each record alongside the
        // copy sent through AppLogger.
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage is the raw text, so any {0}-style parameters reach AppLogger
                // unformatted.
                AppLogger.log(record.getLevel(), record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
