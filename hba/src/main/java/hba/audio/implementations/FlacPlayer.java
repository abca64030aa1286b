/*
 * Plays FLAC by giving the stream to a jflac FLACDecoder that runs on the player thread. When the
 * decoder has read the stream info, it calls processStreamInfo(), which derives the track length
 * and opens the output line, either RTP or local. For each decoded block it then calls
 * processPCM(), which waits while paused, advances the position and writes the bytes. stop() goes
 * through BasePlayer.stopThread(), and decode() closes the line and stream however decoding ends.
 */
package hba.audio.implementations;

import hba.audio.rtp.RealTimeProtocolSourceDataLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

public class FlacPlayer extends BasePlayer implements PCMProcessor, Runnable
{
    /**
     * Created anew for each track in init().
     */
    FLACDecoder decoder = null;
    private InputStream stream = null;
    private int sampleRate;
    private long totalSamples;
    private int bytesPerSample;
    private int channels;
    private long lengthInMs = 0;
    private long currPossInMs = 0;
    private long bytesRead = 0;
    /**
     * Written by control threads and read by processPCM() on the decoding thread.
     */
    private boolean pause = false;
    private final Object lock = new Object();

    @Override
    public void play(File file)
    {
        try
        {
            stream = new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(FlacPlayer.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        init();
    }

    @Override
    public void play(InputStream stream)
    {
        this.stream = stream;
        init();
    }

    private void init()
    {
        // Position counters are reset for files and streams alike.
        bytesRead = 0;
        currPossInMs = 0;
        // A new track plays even if the last one was stopped while paused.
        pause = false;
        decoder = new FLACDecoder(stream);
        decoder.addPCMProcessor(this);
        super.startThread();
    }

    @Override
    public void pause()
    {
        // processPCM waits while the flag is set.
        pause = true;
    }

    @Override
    public void resume()
    {
        if (pause)
        {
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
        super.stopThread();
    }

    @Override
    public void decode()
    {
        // Set again here although startThread() already set it, so a direct call also marks the
        // player as running.
        running = true;
        try
        {
            decoder.decode();
            if (line != null)
                line.flush();
        }
        catch (IOException ex)
        {
            Logger.getLogger(FlacPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // Closes the line and the stream whether decoding ended or failed, and resets the
            // position to 0.
            if (line != null)
                line.close();
            if (stream != null)
            {
                try {stream.close();} catch (IOException ignore) {}
            }
            currPossInMs = 0;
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

    // From: org.jflac.PCMProcessor
    public void processStreamInfo(StreamInfo streamInfo)
    {
        // 16 bits per sample gives 2 bytes, and 24 bits gives 3.
        bytesPerSample = streamInfo.getBitsPerSample() / 8;
        channels = streamInfo.getChannels();
        sampleRate = streamInfo.getSampleRate();
        totalSamples = streamInfo.getTotalSamples();
        // Computed in long arithmetic: 13230000 samples at 44100 Hz gives 300000 ms.
        lengthInMs = 1000 * totalSamples / sampleRate;

        try
        {
            audioFormat = streamInfo.getAudioFormat();
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat,
                    AudioSystem.NOT_SPECIFIED);

            // A set hostname sends the PCM over RTP to that client instead of to the local sound
            // device.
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

            if (lastVolume != 0) // Set volume if set before opened line
                setVolumePercent(lastVolume);
            line.start();
        }
        catch (LineUnavailableException ex)
        {
            Logger.getLogger(FlacPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void processPCM(ByteData pcm) // Process pcm frame
    {
        if (pause)
        {
            try
            {
                synchronized (lock)
                {
                    // Woken by resume(); an interrupt from stop() also ends the wait, and a
                    // stopped player does not wait again for the frames the decoder still reads.
                    while (pause && running)
                        lock.wait();
                }
            } catch (InterruptedException e){}
        }
        bytesRead += pcm.getLen();
        // For 16-bit stereo at 44100 Hz, one second is 2 * 44100 * 2 = 176400 bytes, so 882000
        // bytes read gives 5000 ms.
        currPossInMs = 1000 * bytesRead / (bytesPerSample * sampleRate * channels);
        if (line != null)
            line.write(pcm.getData(), 0, pcm.getLen());
    }
}
