/*
 * Shared base for players that decode audio on a background thread and write PCM to a
 * SourceDataLine, which subclasses open as a local sound line or as an RTP sender when a client
 * hostname is set. A subclass play() prepares a stream and calls startThread(); run() then calls
 * decode() and afterwards notifies every attached TrackDonnable. Volume maps a percentage linearly
 * onto the line's master gain range, and mute uses the line's mute control or falls back to volume
 * 0. lastVolume keeps the chosen level so subclasses can apply it once a line opens. The format
 * round-trips through JSON via getAudioFormatInJson() and createAudioFormat(), which RtpPlayer
 * uses on the receiving side.
 */
package hba.audio.implementations;

import hba.audio.Player;
import hba.audio.TrackDonnable;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlayer implements Player, Runnable
{
    protected AudioFormat audioFormat = null;
    protected SourceDataLine line = null;
    FloatControl volCtrl = null;
    BooleanControl muteCtl = null;
    ArrayList<TrackDonnable> donners = new ArrayList<TrackDonnable>();

    private Thread thread = null;
    boolean running = false;
    protected float lastVolume = 0;
    protected String rtpClientHostname = null;
    /**
     * When rtpClientHostname is null, subclasses play locally and this port is not used.
     */
    protected int rtpClientPort = 5004; // Default RTP port

    public void setRtpClientHostname(String hostname)
    {
        rtpClientHostname = hostname;
    }

    public void setRtpClientPort(int port)
    {
        rtpClientPort = port;
    }

    @Override
    public float getVolumePercent()
    {
        findVolumeCtrl();
        if (volCtrl != null)
        {
            // With a gain range of -80 to 6, a value of -37 gives (-37 + 80) * 100 / 86 = 50
            // percent.
            float val = (volCtrl.getValue() - volCtrl.getMinimum()) * 100 / (volCtrl.getMaximum() - volCtrl.getMinimum());
            if (val != lastVolume)
                lastVolume = val;
            return val;
        }
        // Returns 0 when no line is open or the line has no master gain control.
        return 0;
    }

    @Override
    public void setVolumePercent(float val)
    {
        // Stored unclamped and before any line check, so a level chosen before playback is applied
        // once a subclass opens its line.
        lastVolume = val;
        findVolumeCtrl();
        if (volCtrl != null)
        {
            if (val > 100)
                val = 100;
            if (val < 0)
                val = 0;
            // This is the inverse of getVolumePercent(): 50 percent on a range of -80 to 6 gives
            // 50 * 86 / 100 - 80 = -37.
            float v = val * (volCtrl.getMaximum() - volCtrl.getMinimum());
            v /= 100;
            v += volCtrl.getMinimum();
            volCtrl.setValue(v);
        }
    }

    @Override
    public void mute(boolean val)
    {
        // The mute control is looked up on each call because the line is replaced for every
        // track; without one, muting sets volume to 0.
        if (line != null)
        {
            try
            {
                muteCtl = (BooleanControl)line.getControl(BooleanControl.Type.MUTE);
            }
            catch (IllegalArgumentException ex)
            {
                muteCtl = null;
            }
        }
        if (muteCtl != null)
            muteCtl.setValue(val);
        else if (val)
        {
            // The current level is saved before zeroing, and kept after it, so unmuting returns
            // to it.
            float volume = getVolumePercent();
            setVolumePercent(0);
            lastVolume = volume;
        }
        else
        {
            setVolumePercent(lastVolume);
        }
    }

    @Override
    public boolean isPlaying()
    {
        return running;
    }

    @Override
    public AudioFormat getAudioFormat()
    {
        return audioFormat;
    }

    public String getAudioFormatInJson()
    {
        StringBuilder json = new StringBuilder();
        json.append("{");
        // The keys written here match the ones createAudioFormat() reads back, and the encoding is
        // written as its name.
        json.append("\"encoding\": \"" + audioFormat.getEncoding() + "\",");
        json.append("\"sampleRate\": " + audioFormat.getSampleRate() + ",");
        json.append("\"sampleSizeInBits\": " + audioFormat.getSampleSizeInBits() + ",");
        json.append("\"channels\": " + audioFormat.getChannels() + ",");
        json.append("\"frameSize\": " + audioFormat.getFrameSize() + ",");
        json.append("\"frameRate\": " + audioFormat.getFrameRate() + ",");
        json.append("\"bigEndian\": " + audioFormat.isBigEndian());
        json.append("}");
        return json.toString();
    }

    /**
     * Every key is required, and JSONObject throws JSONException if one is missing or has the
     * wrong type.
     */
    public static AudioFormat createAudioFormat(String jsonStr) throws JSONException
    {
        JSONObject jsonObj = new JSONObject(jsonStr);

        AudioFormat.Encoding encoding = new AudioFormat.Encoding(jsonObj.getString("encoding"));
        float sampleRate = (float)jsonObj.getDouble("sampleRate");
        int sampleSizeInBits = jsonObj.getInt("sampleSizeInBits");
        int channels = jsonObj.getInt("channels");
        int frameSize = jsonObj.getInt("frameSize");
        float frameRate = (float)jsonObj.getDouble("frameRate");
        boolean bigEndian = jsonObj.getBoolean("bigEndian");
        return new AudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
    }

    /**
     * Runs on the player thread and returns when the track ends, fails or is stopped.
     */
    protected abstract void decode();

    protected void startThread()
    {
        // running is set before the thread starts, so a quick end of decode() is not overwritten.
        thread = new Thread(this, "Player");
        running = true;
        thread.start();
    }

    /**
     * Returns at once if no thread was ever started.
     */
    protected void stopThread()
    {
        if (thread == null)
            return;
        running = false;
        if (line != null)
        {
            // The field is cleared before closing, so the volume, mute and decoding code stops
            // using the closed line.
            SourceDataLine l = line;
            line = null;
            l.close();
        }
        // The interrupt also ends a wait on a subclass's pause lock.
        thread.interrupt();
        // Waits for the decoding thread to end, so that it cannot close the stream or clear the
        // state of the track played next.
        try
        {
            thread.join();
        }
        catch (InterruptedException ex)
        {
            // Restores the caller's interrupt status after an interrupted join.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        // Listeners are called on the player thread in the order they were attached, after running
        // is cleared.
        decode();
        running = false;
        for (TrackDonnable donner : donners)
        {
            donner.trackDone();
        }
    }

    @Override
    public void attachTrackDone(TrackDonnable donner)
    {
        // Listeners are never removed, and one attached twice is called twice.
        donners.add(donner);
    }

    /**
     * Looked up again on each call because the line changes per track; IllegalArgumentException
     * means the line has no master gain.
     */
    private void findVolumeCtrl()
    {
        if (line == null)
            return;
        try
        {
            volCtrl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
        }
        catch (IllegalArgumentException ex)
        {
            volCtrl = null;
        }
    }

    /**
     * Prints a control and recurses into compound controls, indenting two more spaces per level.
     */
    private void printControl(Control control, String indent)
    {
        System.out.printf("%s%s%n", indent, control);
        if (control instanceof CompoundControl)
        {
            Control[] controls = ((CompoundControl)control).getMemberControls();
            indent += "  ";
            for (Control member : controls)
                printControl(member, indent);
        }
    }

}
