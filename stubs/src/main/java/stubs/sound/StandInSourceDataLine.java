/*
 * Stand-in for a sound card, for machines that have none. Not part of the program: an output
 * line that plays nowhere. A write takes as long as its frames would take to play.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class StandInSourceDataLine implements SourceDataLine {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private final Line.Info info;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
            -80f, 6f, 0.1f, -1, 0f, "dB") { };
    private final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) { };
    private AudioFormat format = null;
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private boolean open = false;
    private boolean running = false;
    private long bytesPlayed = 0;

    StandInSourceDataLine(Line.Info info) {
        this.info = info;
    }

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE;
        this.bytesPlayed = 0;
        this.open = true;
    }

    public void open(AudioFormat format) {
        open(format, DEFAULT_BUFFER_SIZE);
    }

    public void open() {
        throw new IllegalStateException("The stand-in line needs a format to open");
    }

    /**
     * Blocks for the time the whole frames in the data take to play; an interrupt ends the wait.
     */
    public int write(byte[] b, int off, int len) {
        if (!open) {
            return 0;
        }
        int played = len - len % format.getFrameSize();
        long nanos = (long)(played / format.getFrameSize() * 1e9 / format.getFrameRate());
        try {
            // Sleeps for the play time of every whole frame, unlike a real line, whose write
            // blocks only until the data fits in its buffer.
            Thread.sleep(nanos / 1000000, (int)(nanos % 1000000));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            bytesPlayed += played;
        }
        return played;
    }

    /**
     * Returns at once because write has already waited, whereas a real line's drain blocks until
     * its buffer has played out.
     */
    public void drain() {
    }

    public void flush() {
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int)getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        return format == null ? 0 : bytesPlayed / format.getFrameSize();
    }

    public long getMicrosecondPosition() {
        return format == null ? 0 : (long)(getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    /**
     * Prints what the line played: its format and the number of bytes.
     */
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        running = false;
        System.out.println("Stand-in sound card played " + bytesPlayed + " bytes of " + format);
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[] {gain, mute};
    }

    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.MASTER_GAIN || control == BooleanControl.Type.MUTE;
    }

    public Control getControl(Control.Type control) {
        if (control == FloatControl.Type.MASTER_GAIN) {
            return gain;
        }
        if (control == BooleanControl.Type.MUTE) {
            return mute;
        }
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * Listeners are dropped, so no open, start, stop or close events are sent, as a real line
     * would send them.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
