/*
 * Plays MP3 with JLayer. decode() runs on the player thread and reads frames from a Bitstream,
 * decodes each one into 16-bit samples, converts them to little-endian bytes, and writes them to a
 * line. That line is opened from the first decoded frame, either as an RTP sender or as a local
 * line. The length is known only for files, from their size, and the position is counted in
 * frames. Pause is honoured before each frame is read, and stopThread() clearing running ends the
 * loop.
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

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Player extends BasePlayer
{
    Decoder decoder = null;
    Bitstream bitstream = null;
    /**
     * Reused for every frame and grown by getByteArray() when a frame needs more room.
     */
    private byte[] byteBuf = new byte[4096];
    private InputStream stream = null;
    private boolean pause = false;
    private final Object lock = new Object();
    /**
     * 0 means the length is unknown, and lengthInMs then stays 0.
     */
    private long fileLength = 0;
    private long lengthInMs = 0;
    private long frameCount = 0;
    private long currPossInMs = 0;

    @Override
    public void play(File file)
    {
        fileLength = file.length();
        try
        {
            stream = new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            Logger.getLogger(Mp3Player.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        init();
    }

    @Override
    public void play(InputStream stream)
    {
        // A stream has no known length, so none is taken from an earlier file.
        fileLength = 0;
        this.stream = stream;
        init();
    }

    private void init()
    {
        currPossInMs = 0;
        lengthInMs = 0;
        frameCount = 0;
        // A new track plays even if the last one was stopped while paused.
        pause = false;
        decoder = new Decoder();
        bitstream = new Bitstream(stream);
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
        running = true;
        try
        {
            // The count never runs out in practice; the loop ends at the end of the stream or when
            // running is cleared.
            for (long framesLeft = Long.MAX_VALUE; framesLeft-- > 0 && running; )
            {
                // An interrupt from stopThread() leaves the wait through the catch, and the loop
                // condition then sees running cleared.
                if (pause)
                {
                    try
                    {
                        synchronized (lock)
                        {
                            while (pause)
                                lock.wait();
                        }
                    } catch (InterruptedException e){}
                }

                Header header = bitstream.readFrame();
                if (header == null)
                {
                    running = false;
                    break;
                }

                frameCount++;
                SampleBuffer output = (SampleBuffer)decoder.decodeFrame(header, bitstream);
                byte[] pcmBytes = toByteArray(output.getBuffer(), 0, output.getBufferLength());
                // The line is opened only after the first frame decodes, because the output
                // frequency and channel count are known only then.
                if (line == null && running)
                {
                    if (fileLength != 0)
                    {
                        // Estimated from the file size and this frame's header; 245000 ms prints
                        // as "4:5", since seconds are not zero-padded.
                        lengthInMs = Math.round(header.total_ms((int)fileLength));
                        int min = (int)lengthInMs / 60000;
                        int sec = (int)(lengthInMs / 1000) % 60;
                        System.out.println("Total length: " + min + ":" + sec);
                    }
                    // 16-bit signed little-endian, which matches the byte order of toByteArray().
                    audioFormat = new AudioFormat(
                            decoder.getOutputFrequency(), 16,
                            decoder.getOutputChannels(), true, false);
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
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
                // ms_per_frame is rounded before multiplying: 26.12 becomes 26, so frame 100 gives
                // 2600 ms.
                currPossInMs = frameCount * Math.round(header.ms_per_frame());
                // stop() clears the field from another thread, so it is read once.
                SourceDataLine l = line;
                if (running && l != null)
                    l.write(pcmBytes, 0, output.getBufferLength() * 2);
                // Releases the current frame before the next readFrame().
                bitstream.closeFrame();
            }
            if (line != null)
                line.flush();
        }
        catch (LineUnavailableException ex)
        {
            Logger.getLogger(Mp3Player.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (BitstreamException ex)
        {
            Logger.getLogger(Mp3Player.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (DecoderException ex)
        {
            Logger.getLogger(Mp3Player.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (line != null)
                line.close();
            // Cleared so that the next track's first frame opens a new line in that track's
            // format.
            line = null;
            if (stream != null)
                try {stream.close();} catch (IOException ignore) {};
            if (bitstream != null)
                try {bitstream.close();} catch (BitstreamException ignore) {};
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

    private byte[] getByteArray(int length)
    {
        // Grows with 1024 bytes to spare and never shrinks, so the array returned may be longer
        // than requested.
        if (byteBuf.length < length)
            byteBuf = new byte[length + 1024];
        return byteBuf;
    }

    // Converts 16-bit samples to little-endian bytes
    private byte[] toByteArray(short[] samples, int offs, int len)
    {
        byte[] bytes = getByteArray(len * 2);
        int idx = 0;
        short s;
        while (len-- > 0)
        {
            s = samples[offs++];
            // The low byte goes first: the sample 0x1234 becomes 0x34 then 0x12.
            bytes[idx++] = (byte)s;
            bytes[idx++] = (byte)(s >>> 8);
        }
        return bytes;
    }
}
