/*
 * Opens a WAV file or stream as a Java Sound AudioInputStream and plays it. The player writes
 * frame-aligned chunks to a source line, which is either the local sound device or an RTP line
 * sending to a client. play sets the stream and starts the BasePlayer thread. decode reads and
 * writes until the end of the stream or until running is cleared, waiting on lock while paused,
 * and records length and position in milliseconds. decode's finally block always closes the line
 * and stream and clears running.
 */
package hba.audio.implementations;

import hba.audio.rtp.RealTimeProtocolSourceDataLine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays WAV files through Java Sound, which reads the PCM data and its format from the file.
 */
public class WavPlayer extends BasePlayer
{
    // Small enough that one chunk fits in one UDP packet when streaming.
    private static final int CHUNK_SIZE = 4096;
    /**
     * Set by play, then read and closed by decode.
     */
    private AudioInputStream stream = null;
    /**
     * Written by pause and resume and read by decode without the lock. decode checks it again
     * under the lock before waiting.
     */
    private boolean pause = false;
    /**
     * decode waits on this monitor while paused; resume notifies it.
     */
    private final Object lock = new Object();
    private long lengthInMs = 0;
    private long currPossInMs = 0;

    @Override
    public void play(File file)
    {
        try
        {
            // Errors are only logged, and init runs anyway.
            stream = AudioSystem.getAudioInputStream(file);
        }
        catch (UnsupportedAudioFileException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        init();
    }

    @Override
    public void play(InputStream stream)
    {
        try
        {
            // Java Sound needs mark and reset to read the header.
            this.stream = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
        }
        catch (UnsupportedAudioFileException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        init();
    }

    private void init()
    {
        // Reset so a new track does not report the last track's length or position before decode
        // sets them.
        currPossInMs = 0;
        lengthInMs = 0;
        // A new track plays even if the last one was stopped while paused.
        pause = false;
        super.startThread();
    }

    @Override
    public void pause()
    {
        pause = true;
    }

    @Override
    public void resume()
    {
        if (pause)
        {
            // Taken only when paused, since only then can decode be waiting.
            synchronized(lock)
            {
                // Cleared under the lock, so a player about to wait sees it and does not wait.
                pause = false;
                lock.notifyAll();
            }
        }
        pause = false;
    }

    @Override
    public void stop()
    {
        // The line and stream are released by decode's finally block, not here.
        super.stopThread();
    }

    @Override
    public void decode()
    {
        // Set first, so the loop runs and isPlaying holds from the moment decode starts.
        running = true;
        try
        {
            // Returns through the finally block, which still clears running.
            if (stream == null)
                return;
            audioFormat = stream.getFormat();
            // Frames divided by frames per second gives seconds. For example, 8000 frames at 8000
            // Hz gives 1000 ms. A stream of unknown length reports -1 frames, which gives a
            // negative value.
            lengthInMs = Math.round(1000 * stream.getFrameLength() / audioFormat.getFrameRate());
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
            // A client host set on BasePlayer sends the audio over RTP to that host and port
            // instead of the local device.
            if (rtpClientHostname != null)
            {
                line = new RealTimeProtocolSourceDataLine(info);
                ((RealTimeProtocolSourceDataLine)line).setDrainHostname(rtpClientHostname);
                ((RealTimeProtocolSourceDataLine)line).setDrainHostPort(rtpClientPort);
            }
            else
            {
                line = (SourceDataLine)AudioSystem.getLine(info);
            }
            line.open(audioFormat);
            // A volume set before any line existed is applied now that there is one.
            if (lastVolume != 0) // Set volume if set before opened line
                setVolumePercent(lastVolume);
            line.start();

            int frameSize = audioFormat.getFrameSize();
            // Rounded down to whole frames, so a write never splits a frame. With 4-byte frames
            // this is 4096; with 6-byte frames it is 4092.
            byte[] buffer = new byte[CHUNK_SIZE - CHUNK_SIZE % frameSize];
            long bytesPlayed = 0;
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop, as does clearing
            // running.
            while (running && (bytesRead = stream.read(buffer, 0, buffer.length)) > 0)
            {
                if (pause)
                {
                    try
                    {
                        synchronized (lock)
                        {
                            // A loop rather than one wait, so a wakeup while still paused waits
                            // again.
                            while (pause)
                                lock.wait();
                        }
                    } catch (InterruptedException e){}
                }
                // Read once, so the null check and the write use the same line even if the field
                // changes meanwhile.
                SourceDataLine l = line;
                // A stop while paused leaves here without writing the chunk already read.
                if (!running || l == null)
                    break;
                l.write(buffer, 0, bytesRead);
                bytesPlayed += bytesRead;
                // Bytes are counted as whole frames and then turned into ms. For example, 16000
                // bytes in 2-byte frames at 8000 Hz gives 8000 frames, or 1000 ms.
                currPossInMs = Math.round(1000 * (bytesPlayed / frameSize) / audioFormat.getFrameRate());
            }
            // Waits until everything written has played before the line is closed.
            if (line != null)
                line.drain();
        }
        catch (LineUnavailableException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(WavPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // Always runs, so every exit closes the line.
            if (line != null)
                line.close();
            // Cleared so later calls see that no line is open.
            line = null;
            if (stream != null)
                try {stream.close();} catch (IOException ignore) {}
            currPossInMs = 0;
            // Last, so isPlaying turns false only once the line and stream are closed.
            running = false;
        }
    }

    @Override
    public long getLengthInMs()
    {
        return lengthInMs;
    }

    @Override
    public long getCurrentPossInMs()
    {
        return currPossInMs;
    }
}
