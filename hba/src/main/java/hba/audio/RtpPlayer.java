/*
 * Plays tracks streamed by a server: it finds the server through PingPong, asks it over HTTP to
 * stream a track by RTP to a local port, and reads the audio format from the JSON reply. Audio
 * read from a RealTimeProtocolTargetDataLine is copied to a local sound output line until a read
 * returns a negative count. Pause, resume, stop, next and previous each send an HTTP action
 * carrying the same port, and pause and resume also hold or release play()'s read loop through the
 * pause flag and pauseLock. findBuzzyBossBox() must run before play() or any control call, because
 * those build their URLs from the server fields it fills. A shutdown hook stops playback on exit.
 */
package hba.audio;

import hba.audio.implementations.BasePlayer;
import hba.audio.rtp.RealTimeProtocolTargetDataLine;
import hba.util.PingPong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.json.JSONException;

public class RtpPlayer
{
    /**
     * Sent to the server as the port query parameter and used to open the receiving line; the port
     * constructor replaces this default.
     */
    private int rtpPort = 5004;
    /**
     * Volatile because the shutdown hook writes it from its own thread.
     */
    private volatile boolean keepOn = true;
    private RealTimeProtocolTargetDataLine line = null;
    public String buzzyBossBoxServerAddr = null;
    public int buzzyBossBoxServerPort = 0;
    public String buzzyBossBoxServerName = null;
    public String buzzyBossBoxContextPath = null;
    private boolean pause = false;
    /**
     * Monitor that play()'s read loop waits on while paused and that resume() notifies.
     */
    private Object pauseLock = new Object();

    public RtpPlayer(int port)
    {
        rtpPort = port;
    }

    public RtpPlayer()
    {

    }

    /**
     * Reads the server's address, port, context path and name from the ping reply; these fields
     * stay null or 0 until this runs.
     */
    public void findBuzzyBossBox() throws IOException
    {
        PingPong pingObj = new PingPong();
        String pingResponse = pingObj.ping();
        PingPong pp = PingPong.createPingPong(pingResponse);
        buzzyBossBoxServerAddr = pp.getServerAddress();
        buzzyBossBoxServerPort = pp.getServerPort();
        buzzyBossBoxContextPath = pp.getServerContextPath();
        buzzyBossBoxServerName = pp.getServerName();
    }

    public void play(String track) throws IOException
    {
        // Encodes the track as UTF-8 for the query string, so spaces and '&' in a name cannot
        // split the parameters.
        String encodedTrack = URLEncoder.encode( track, "UTF-8");
        // With the default port, the query ends in "port=5004", which tells the server where to
        // send the RTP stream.
        String urlStr = "http://" + buzzyBossBoxServerAddr + ":" +
                buzzyBossBoxServerPort + buzzyBossBoxContextPath + "/play?" +
                "trackFile=" + encodedTrack + "&type=track&action=play&streamit=true&port=" + rtpPort;
        System.out.println("Try to connect to: " + urlStr);
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        StringBuilder response = new StringBuilder();
        // Lines are joined without separators, so the reply must be a single JSON object such as
        // the one BasePlayer.getAudioFormatInJson() writes.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
        {
            String strLine;
            while ((strLine = in.readLine()) != null)
            {
                response.append(strLine);
            }
        }
        System.out.println("Got from server: " + response.toString());
        AudioFormat audioFormat;
        try
        {
            audioFormat = BasePlayer.createAudioFormat(response.toString());
        }
        catch (JSONException ex)
        {
            // Wraps a bad or incomplete format reply in IOException, so callers handle a single
            // exception type.
            throw new IOException(ex);
        }
        // The same line info describes both the RTP receiving line and the local output line.
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
        line = new RealTimeProtocolTargetDataLine(info, rtpPort);
        SourceDataLine drainLine = null;
        try
        {
            drainLine = (SourceDataLine)AudioSystem.getLine(info);
            drainLine.open(audioFormat);
            drainLine.start();
            // The buffer holds one second of audio: at 44100 Hz with 4-byte frames, that is 176400
            // bytes.
            int bufferSize = (int)audioFormat.getSampleRate() * audioFormat.getFrameSize();
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            line.open(audioFormat);
            line.start();
            do
            {
                // The flag is checked without the lock on every pass, and the lock is taken only
                // to wait; an interrupt ends the wait and reading goes on.
                if (pause)
                {
                    try
                    {
                        synchronized (pauseLock)
                        {
                            while (pause)
                                pauseLock.wait();
                        }
                    } catch (InterruptedException e){}
                }
                bytesRead = line.read(buffer,0, buffer.length);
                // A negative count ends the loop, while a zero count writes nothing and reads
                // again.
                if (bytesRead >= 0)
                    drainLine.write(buffer, 0, bytesRead);
            } while (bytesRead >= 0);
            // Lets the queued audio finish playing before the output line is closed.
            drainLine.drain();
        }
        catch (LineUnavailableException ex)
        {
            throw new IOException(ex);
        }
        finally
        {
            // Runs even when opening a line fails; drainLine may still be null here, because
            // getLine can throw before it is assigned.
            line.close();
            if (drainLine != null)
                drainLine.close();
        }
    }

    /**
     * Sends one control action to the server; after a stop the RTP line is closed even if the
     * request fails, and after any other action play() goes on reading it.
     */
    public void controlPlaying(String action) throws IOException
    {
        try
        {
            // The action goes into the query unencoded, and the callers in this class pass only
            // fixed words.
            String urlStr = "http://" + buzzyBossBoxServerAddr + ":" +
                    buzzyBossBoxServerPort + buzzyBossBoxContextPath + "/play?" +
                    "streamit=true&action=" + action + "&port=" + rtpPort;
            System.out.println("Try to connect to: " + urlStr);
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
            {
                String strLine;
                while ((strLine = in.readLine()) != null)
                {
                    response.append(strLine);
                }
            }
            System.out.println("Got from server: " + response.toString());
        }
        finally
        {
            if (line != null && "stop".equals(action))
                line.close();
        }
    }

    /**
     * Tells the server to stop even when play() has not created the line.
     */
    public void stop() throws IOException
    {
        // Stops reading locally before the server is asked to stop.
        if (line != null)
            line.stop();
        controlPlaying("stop");
    }

    public void pause() throws IOException
    {
        pause = true;
        controlPlaying("pause");
    }

    public void resume() throws IOException
    {
        // The server resumes first, and then the waiting read loop is released.
        controlPlaying("resume");
        if (pause)
        {
            synchronized(pauseLock)
            {
                // Cleared under the lock, so a reader about to wait sees it and does not wait.
                pause = false;
                pauseLock.notifyAll();
            }
        }
        pause = false;
    }

    /**
     * Discards buffered audio before asking the server for the next track.
     */
    public void next() throws IOException
    {
        line.flush();
        controlPlaying("next");
    }

    public void previous() throws IOException
    {
        line.flush();
        controlPlaying("previous");
    }

    /**
     * Shutdown hook that clears keepOn and asks the server to stop; a failure is logged because
     * run() cannot throw IOException.
     */
    public class RunWhenShuttingDown extends Thread
    {
        RtpPlayer rtpPlayer;

        public RunWhenShuttingDown(RtpPlayer rtpPlayer)
        {
            this.rtpPlayer = rtpPlayer;
        }

        @Override
        public void run()
        {
            System.out.println("Control-C caught. Shutting down...");
            keepOn = false;
            try
            {
                rtpPlayer.stop();
            } catch (IOException ex)
            {
                Logger.getLogger(RtpPlayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void runProgram(String[] tracks) throws InterruptedException, IOException
    {
        // Registered before discovery, so an interrupt during the search still runs the hook.
        Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown(this));

        System.out.println("Looking for Buzzy Boss Box");
        findBuzzyBossBox();
        System.out.println("Found: " + buzzyBossBoxServerAddr + ":" +
                buzzyBossBoxServerPort + buzzyBossBoxContextPath + " (" + buzzyBossBoxServerName + ")");
        // The tracks play one after another, since play() blocks until the stream ends.
        for (String track : tracks)
        {
            play(track);
        }
    }

    /**
     * Each command-line argument is passed to the server as a track name.
     */
    public static void main(String[] args) throws Exception
    {
        RtpPlayer rtpPlayer = new RtpPlayer();
        rtpPlayer.runProgram(args);
    }
}
