package hba.audio.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Implements the <code>SourceDataLine</code> for a Real-Time Protocol (RTP)
 * data drain.
 */
public class RealTimeProtocolSourceDataLine implements SourceDataLine {

    /**
     * Headers built here have no CSRCs, so they are always this size.
     */
    protected static final int RTP_HEADER_SIZE = 12;

    /**
     * The UDP socket used to send the packets.
     */
    private DatagramSocket socket = null;

    /**
     * The hostname of the server running the RTP data drain.
     */
    private String serverHostname = "127.0.0.1";

    /**
     * Resolved from serverHostname in open().
     */
    private InetAddress ipAddress = null;

    private int serverPort = 5004;

    /**
     * The audio format.
     */
    private AudioFormat audioFormat = null;

    /**
     * The line info.
     */
    private DataLine.Info lineInfo = null;

    /**
     * The state of this RealTimeProtocolSourceDataLine
     */
    private boolean running = false;

    /**
     * The current frame position.
     */
    private long frameCount = 0;

    /**
     * The current framePosition into the frame buffer.
     */
    private int byteFrameCount = 0;

    /**
     * The total number of bytes writen.
     */
    private long byteCount = 0;

    /**
     * Size of the buffer
     */
    private int bufferSize = 1024;

    /**
     * The audio buffer.
     */
    private byte[] buffer = new byte[bufferSize];

    /**
     * The buffer fill level.
     */
    private int bufferCount = 0;

    /**
     * The sequence number used by RTP.
     */
    private int rtpSequenceNumber = 0;

    /**
     * Counts frames sent, for use as the RTP timestamp.
     */
    private long rtpTimestamp = 0;

    /**
     * Never changed in this class, so every packet carries SSRC 0.
     */
    private long ssrc = 0;

    /**
     * Time of the last send; sendWithWait paces the next packet from it.
     */
    private long timeOfLastPackageSentMS = 0;

    /**
     * Creates a new <code>RealTimeProtocolSourceDataLine</code> object.
     * @param info The line info.
     */
    public RealTimeProtocolSourceDataLine(DataLine.Info info) {
        lineInfo = info;
    }

    /**
     * Sets the hostname of the server running the RTP data drain.
     * @param hostname the DNS name.
     */
    public void setDrainHostname(String hostname) {
        this.serverHostname = hostname;
    }

    /**
     * Sets the port of the server running the RTP data drain.
     * @param port the port number.
     */
    public void setDrainHostPort(int port) {
        this.serverPort = port;
    }

    /**
     * Requests that the opens line and reserves resources for the line.
     * Use this method in the case that the resources must be obtained
     * before configuring to the desired format.
     * The <code>bufferSize</code> specifies the desired data buffer size, in
     * bytes.  The actual buffer size for the open line may be different.
     * The format of the returned object is platform-dependent.
     * Typically, the buffer size will be large enough to hold data corresponding
     * the device's ambient buffering and latency.  For example, a 3D positional
     * audio device will have more latency compared to a standard output device
     * so the buffer size reported by this method will differ across these
     * devices.
     * @param format
     * @param bufferSize
     * @throws javax.sound.sampled.LineUnavailableException
     */
    public void open(AudioFormat format, int bufferSize)
            throws LineUnavailableException {

        // A 4096-byte request with 4-byte frames makes 4096 + 12 + 1024 = 5132 bytes per packet.
        int bufferFrameSize = bufferSize / format.getFrameSize();
        if (bufferFrameSize < 1) {
            bufferFrameSize = 1;
        }

        this.bufferSize = bufferSize + (RTP_HEADER_SIZE + bufferFrameSize);

        this.audioFormat = format;
        open();
    }

    /**
     * Sets additional properties about the audio format managed by this
     * <code>SourceDataLine</code> object.  In some modes, this can specify
     * the exact format.
     * @param format
     * @throws LineUnavailableException
     */
    public void open(AudioFormat format) throws LineUnavailableException {
        audioFormat = format;
        // One second of audio plus a header, doubled: 44100 Hz with 4-byte frames gives (176400 +
        // 12) * 2 = 352824 bytes.
        this.bufferSize = (int) ((audioFormat.getSampleRate()
                * audioFormat.getFrameSize()) + RTP_HEADER_SIZE) * 2;
        open();
    }

    /**
     * Writes audio data from the array specified by <code>b</code> to the
     * operating system for playback.
     * @param b
     * @param off
     * @param len
     * @return
     */
    public int write(byte[] b, int off, int len) {
        // Each packet gets a header of its own, for the bytes that fit in it.
        RealTimeProtocolHeader header = buildHeader(Math.min(len, this.bufferSize - RTP_HEADER_SIZE));

        // The buffer is refilled from the start, so each write begins a new packet.
        bufferCount = header.addToBuffer(buffer, 0);
        for (int i = off; i < off + len; i++) {
            buffer[bufferCount++] = b[i];
            // byteFrameCount carries a partial frame over to the next write.
            if (++byteFrameCount == this.audioFormat.getFrameSize()) {
                byteFrameCount = 0;
                frameCount++;
            }
            byteCount++;
            if (bufferCount >= this.bufferSize) {
                // An interrupted wait ends the write with 0; packets already sent stay sent, and
                // the rest of the data is dropped.
                if (!sendWithWait(header)) {
                    return 0;
                }
                // No new header is built after the last byte, so bufferCount stays 0 and the check
                // below sends nothing more.
                if (i + 1 < off + len) {
                    header = buildHeader(Math.min(off + len - i - 1, this.bufferSize - RTP_HEADER_SIZE));
                    bufferCount = header.addToBuffer(buffer, 0);
                }
            }
        }
        // Sends the last, partly filled packet, so no data is held back between writes.
        if (bufferCount > 0) {
            if (!sendWithWait(header)) {
                return 0;
            }
        }
        bufferCount = 0;
        return len;
    }

    private boolean sendWithWait(RealTimeProtocolHeader header) {
        try {
            // Waits, in 10 ms sleeps, until the packet's time step less 10 ms has passed since the
            // last send: a 23 ms step sends only once more than 13 ms have passed.
            while (timeOfLastPackageSentMS + header.timeStepMS - 10
                    >= System.currentTimeMillis()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return false;
        }
        flush();
        bufferCount = 0;
        return true;
    }

    /**
     * Blocks until all data buffered in this line is transmitted. The method
     * should be called whenever the 'end of stream' is reached.
     */
    public void drain() {
        // write() sends all its data before returning, so draining only flushes.
        flush();
    }

    /**
     * Sends the buffered data as a UDP packet to the data drain.
     */
    public void flush() {
        // Without an open socket nothing is sent and the send time is not updated.
        if (this.socket != null) {
            DatagramPacket udpPacket = new DatagramPacket(this.buffer, this.bufferCount,
                    this.ipAddress, this.serverPort);
            try {
                this.socket.send(udpPacket);
            } catch (IOException ex) {
                Logger.getLogger(RealTimeProtocolSourceDataLine.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Recorded even when sending failed, so pacing goes on from this attempt.
            this.timeOfLastPackageSentMS = System.currentTimeMillis();
        }
    }

    /**
     * Sets the state of this stream to 'active'. The operation normally should
     * be called afte open() but before close();
     * @see #isActive()
     */
    public void start() {
        this.running = true;
    }

    /**
     * Sets the state of this stream to 'inactive'.
     * @see #isActive()
     */
    public void stop() {
        this.running = false;
    }

    /**
     * Gets the running state.
     * Note, that isActive may return false.
     * @return true if the stream state is 'running', false if the state is 'halted'.
     * @see #isActive()
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * @return whether the stream is active.
     * @see #isRunning()
     */
    public boolean isActive() {
        return isRunning();
    }

    /**
     * Gets the format of the audio data for this stream.
     * @return The audio format.
     */
    public AudioFormat getFormat() {
        return this.audioFormat;
    }

    /**
     * Obtains the maximum number of bytes of data that will be accepted by
     * this stream.
     * @return the maximum size n bytes.
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @return the bytes possible to write.
     */
    public int available() {
        return this.bufferSize;
    }

    /**
     * Returns the total number of frames that have been processed
     * by this line.
     * @return the number of frames.
     */
    public int getFramePosition() {
        // Truncated to an int once the count passes Integer.MAX_VALUE.
        return (int) this.frameCount;
    }

    /**
     * Returns the total number of frames that have been processed
     * by this line.
     * @return the number of frames.
     */
    public long getLongFramePosition() {
        return this.frameCount;
    }

    /**
     * Obtains the current position in the audio data for this stream,
     * in microseconds.
     * @return the the curren position.
     */
    public long getMicrosecondPosition() {
        int bytesPerSample;
        bytesPerSample = this.audioFormat.getSampleSizeInBits() / 8;
        // 176400 bytes of 16-bit stereo at 44100 Hz give 1000000 microseconds.
        return Math.round((1000000L * this.byteCount) /
                (bytesPerSample * this.audioFormat.getSampleRate() *
                this.audioFormat.getChannels()));
    }

    /**
     * Obtains the current volume level for this stream.
     * @return the volume level.
     */
    public float getLevel() {
        // No level is measured, so this is always 0.
        return 0;
    }

    /**
     * Gets the information object for this stream.
     * @return the info object.
     */
    public DataLine.Info getLineInfo() {
        return this.lineInfo;
    }

    /**
     * Opens this stream.
     * @throws javax.sound.sampled.LineUnavailableException
     */
    public void open() throws LineUnavailableException {
        // Reopening first closes the old socket, which sends whatever the buffer holds.
        if (socket != null) {
            close();
        }

        try {
            // The name is resolved first, so a name that does not resolve leaves no socket open.
            this.ipAddress = InetAddress.getByName(this.serverHostname);
            this.socket = new DatagramSocket();
        } catch (IOException ex) {
            throw new LineUnavailableException(ex.getMessage());
        }

        this.frameCount = 0;
        this.byteFrameCount = 0;
        this.byteCount = 0;
        // Sized by the bufferSize set in open(format, ...); open() alone keeps the current size,
        // 1024 at first.
        this.buffer = new byte[this.bufferSize];
        // buildHeader reads audioFormat, so a format must be set before open(); this placeholder
        // header also moves the counters that are reset next.
        RealTimeProtocolHeader header = buildHeader(0);
        this.bufferCount = header.addToBuffer(this.buffer, 0);
        // Reset after the placeholder header, so the first packet write sends carries sequence
        // number 1.
        this.rtpSequenceNumber = 0;
        this.rtpTimestamp = 0;
    }

    /**
     * Closes this stream. The buffered data is sent and the socket
     * is closed.
     */
    public void close() {
        if (socket != null) {
            flush();
            this.socket.close();
        }
        this.socket = null;
        this.running = false;
    }

    /**
     * Gets the open state.
     * Note, that the open state is independent from the running
     * state.
     * @return true if the stream is open, false otherwise.
     * @see #isRunning()
     */
    public boolean isOpen() {
        return (this.socket != null);
    }

    /**
     * Obtains a set of the supported controls.
     * @return an empty control array.
     */
    public Control[] getControls() {
        return new Control[0];
    }

    /**
     * Determines whether the specified type of control is supported.
     * @param control
     * @return false.
     */
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    /**
     * Gets the requested control.
     * @param control
     * @return null.
     */
    public Control getControl(Control.Type control) {
        return null;
    }

    /**
     * Adds the specified listener.
     * There is no intention to support the event listener and thus,
     * the listener will not be called.
     * @param listener ignored.
     */
    public void addLineListener(LineListener listener) {
    }

    /**
     * Removes the specified listener.
     * @param listener ignored.
     */
    public void removeLineListener(LineListener listener) {
    }

    /**
     * Builds an RTP header.
     */
    private RealTimeProtocolHeader buildHeader(int bytes) {
        // Each call takes the next sequence number and advances the timestamp, so it must be
        // called once per packet sent.
        RealTimeProtocolHeader header = new RealTimeProtocolHeader();

        // Sequence numbers are 16 bits and go from 65535 back to 0.
        rtpSequenceNumber++;
        if (rtpSequenceNumber > 0x0000FFFF) {
            rtpSequenceNumber = 0;
        }
        // Packet length in ms: 1764 bytes of 4-byte frames at 44100 Hz is 10 ms.
        header.timeStepMS = Math.round(
                (bytes * 1000) / (this.audioFormat.getSampleRate()
                * this.audioFormat.getFrameSize()));

        // The RTP timestamp counts samples.
        rtpTimestamp += bytes / this.audioFormat.getFrameSize();
        // Kept within 32 bits by starting again at 0 once it passes 0xFFFFFFFF.
        if (rtpTimestamp > 0xFFFFFFFFL) {
            rtpTimestamp = 0;
        }
        // 10 and 11 are the static RTP payload types for 16-bit linear PCM at 44100 Hz, stereo and
        // mono; other channel counts keep type 0.
        if (this.audioFormat.getChannels() == 2) {
            header.payloadType = 10;
        } else if (this.audioFormat.getChannels() == 1) {
            header.payloadType = 11;
        }
        header.sequenceNumber = rtpSequenceNumber;
        header.timestamp = rtpTimestamp;

        header.ssrcId = this.ssrc;
        return header;
    }
}
