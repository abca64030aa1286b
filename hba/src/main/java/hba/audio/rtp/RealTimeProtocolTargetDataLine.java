package hba.audio.rtp;

import hba.audio.BufferHolder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * The <code>RealTimeProtocolTargetDataLine</code> implements the
 * generic <code>TargetDataLine</code> to receive data from
 * a Real-Time Protocol (RTP) data source.
 * The thread that reads the socket and creates frames is started on opening
 * the socket.
 */
public class RealTimeProtocolTargetDataLine implements TargetDataLine, Runnable {

    /**
     * The datagram socket.
     */
    private DatagramSocket socket = null;

    /**
     * The data source port.
     */
    private int port = 5004;

    /**
     * The current audio format.
     */
    private AudioFormat audioFormat = null;

    /**
     * The info of the provided line.
     */
    private DataLine.Info lineInfo = null;

    /**
     * The total number of frames that have been transferred.
     */
    private long frameCount = 0;

    /**
     * The current frame position.
     */
    private int byteFrameCount = 0;

    /**
     * The total number of bytes received.
     */
    private long byteCount = 0;

    /**
     * The desired buffer size.
     */
    private int bufferSize = 1024;

    /**
     * The destination byte buffer.
     */
    private byte[] buffer = new byte[bufferSize];

    /**
     * The number of bytes read but not delivered.
     */
    private int bufferCount = 0;

    /**
     * True, if no more data will be available.
     */
    private volatile boolean eof = false;

    /**
     * The data queue received on the socket.
     */
    final LinkedList<BufferHolder> queue = new LinkedList<BufferHolder>();

    /**
     * The thread that creates the frames.
     */
    private Thread thread = null;

    /**
     * True, if the socket reading thread is running and the socket is open.
     */
    private volatile boolean running = false;


    /**
     * Creates a new <code>RealTimeProtocolTargetDataLine</code> object.
     * @param info The line info.
     */
    public RealTimeProtocolTargetDataLine(DataLine.Info info) {
        lineInfo = info;
    }

    /**
     * Creates a new <code>RealTimeProtocolTargetDataLine</code> object.
     * @param info The line info.
     * @param port The listening port.
     */
    public RealTimeProtocolTargetDataLine(DataLine.Info info, int port) {
        this(info);
        this.port = port;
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
        this.bufferSize = bufferSize;
        this.audioFormat = format;
        open();
    }

    /**
     * Sets additional properties about the audio format managed by this
     * <code>TargetDataLine</code> object.  In some modes, this can specify
     * the exact format.
     * @param format
     * @throws LineUnavailableException
     */
    public void open(AudioFormat format) throws LineUnavailableException {
        this.audioFormat = format;
        // Ten frames, e.g. 40 bytes for 16-bit stereo.
        this.bufferSize = this.audioFormat.getFrameSize() * 10;
        open();
    }

    /**
     * Reads audio data from the audio source into the provided buffer.
     * @param b
     * @param off
     * @param len
     * @return
     */
    public int read(byte[] b, int off, int len) {
        BufferHolder holder;
        // Never blocks: an empty queue yields 0 while receiving may go on, and -1 once eof is set.
        synchronized (this.queue) {
            try {
                holder = this.queue.remove();
            } catch (NoSuchElementException ex) {
                if (this.eof) {
                    return -1;
                }
                return 0;
            }
        }
        // One call returns at most one packet's payload, even when len is larger.
        for (int i = 0; i < len && i < holder.length; i++) {
            b[i + off] = holder.buffer[i];
        }
        // What does not fit goes back to the front of the queue for the next read.
        if (len < holder.length) {
            // The receiving thread only appends at the tail, so putting the remainder at the head
            // keeps the byte order for a single reader.
            BufferHolder rest = new BufferHolder();
            rest.buffer = Arrays.copyOfRange(holder.buffer, len, holder.length);
            rest.length = holder.length - len;
            synchronized (this.queue) {
                this.queue.addFirst(rest);
            }
        }
        return (len < holder.length ? len : holder.length);
    }

    /**
     * Blocks until all data received has been read.
     */
    public void drain() {
        try {
            // Polls every 10 ms and returns only once readers have emptied the queue; an interrupt
            // ends the wait and keeps the interrupt flag set.
            while (available() > 0) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Discards all data received but not yet read.
     */
    public void flush() {
        synchronized (this.queue) {
            this.queue.clear();
        }
    }

    /**
     * Sets the state of this stream to 'active'.
     * The operation does nothing. It does not open the socket. This
     * is done by the <code>open</code> method.
     * @see #isActive()
     */
    public void start() {
    }

    /**
     * Sets the state of this stream to 'inactive'.
     * @see #isActive()
     */
    public void stop() {
        // Closes the socket and stops the thread; start does not undo this, only open does.
        close();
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
     * Obtains the maximum number of bytes of data that will be stored in
     * the buffer by this line.
     * @return the maximum size n bytes.
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @return the bytes received and not yet read.
     */
    public int available() {
        int count = 0;
        synchronized (this.queue) {
            for (BufferHolder holder : this.queue) {
                count += holder.length;
            }
        }
        return count;
    }

    /**
     * Returns the current frame position.
     * @return the number of frames.
     */
    public int getFramePosition() {
        // Truncates once the count exceeds the int range.
        return (int) this.frameCount;
    }

    /**
     * Returns the current frame position.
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
        // Based on bytes received. Example: 16-bit stereo at 44100 Hz is 176400 bytes per second,
        // so 176400 bytes gives 1000000 µs. Sample sizes that are not a multiple of 8 are
        // truncated to whole bytes.
        return Math.round((1000000L * this.byteCount) /
                (bytesPerSample * this.audioFormat.getSampleRate() *
                this.audioFormat.getChannels()));
    }

    /**
     * Obtains the current volume level for this stream.
     * @return the volume level.
     */
    public float getLevel() {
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
        // Reopening first releases the previous socket and thread.
        if (this.socket != null) {
            close();
        }

        try {
            this.socket = new DatagramSocket(this.port);
        } catch (IOException ex) {
            throw new LineUnavailableException(ex.getMessage());
        }
        // Counters start at zero on every open; the queue is left as it is.
        this.eof = false;
        this.frameCount = 0;
        this.byteFrameCount = 0;
        this.byteCount = 0;
        this.bufferCount = 0;
        this.buffer = new byte[this.bufferSize];
        startThread();
    }

    /**
     * Closes this stream. The reading thread is stopped and the socket
     * is closed.
     */
    public void close() {
        stopThread();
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
     * The thread that reads the received packages and converts them
     * to frames.
     */
    public void run() {

        while(this.running) {
            // Sized for one second of audio plus the minimum header, e.g. 44100 Hz with 4-byte
            // frames gives 176400 + HEADER_MIN_LENGTH bytes; longer datagrams are cut to this
            // size.
            byte[] recvBuffer = new byte[(int) (audioFormat.getSampleRate() * audioFormat.getFrameSize())
                    + RealTimeProtocolHeader.HEADER_MIN_LENGTH];
            DatagramPacket udpPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
            try {
                // Blocks until a datagram arrives; closing the socket in stopThread makes this
                // throw, which clears running and ends the loop.
                socket.receive(udpPacket);
            } catch (IOException ex) {
                Logger.getLogger(RealTimeProtocolTargetDataLine.class.getName()).log(Level.SEVERE, null, ex);
                running = false;
            }
            if (!running) {
                break;
            }
            recvBuffer = udpPacket.getData();
            int l = udpPacket.getLength();
            if(l >= RealTimeProtocolHeader.HEADER_MIN_LENGTH) {
                RealTimeProtocolHeader header = RealTimeProtocolHeader.create(recvBuffer);
                // A header that claims more bytes than the datagram holds drops only that packet;
                // receiving goes on.
                if (header.size() > l) {
                    continue;
                }

                BufferHolder holder = new BufferHolder();
                holder.length = l - header.size();
                holder.buffer = new byte[holder.length];
                for (int i = header.size(); i<l; i++) {
                    holder.buffer[i-header.size()] = recvBuffer[i];
                }
                System.out.println(header);
                synchronized(this.queue) {
                    this.queue.add(holder);
                }
                // Both counters are written only by this thread and count bytes received, not
                // bytes read; frameCount drops a partial frame, e.g. 10 bytes with 4-byte frames
                // gives 2.
                this.byteCount += holder.length;
                this.frameCount = this.byteCount / this.audioFormat.getFrameSize();
            } else {
                this.running = false;
            }
        }

        // eof is set only after the loop, so readers see -1 only after every queued packet has
        // been read.
        this.running = false;
        this.eof = true;
    }

    /**
     * Causes the frame creator to start operating on the
     * stream data generated by the socket.
     */
    public void startThread() {
        // Set before the thread starts, so a close right after opening is not overwritten.
        this.running = true;
        this.thread = new Thread(this, "RTP Target DataLine");
        this.thread.start();
    }

    /**
     * Causes the frame creator to stop operating on the
     * stream data generated by the socket. The socket is closed.
     */
    public void stopThread() {
        if (this.thread == null) {
            return;
        }
        // Cleared before the socket is closed, so the exception from the blocked receive ends the
        // loop. The thread is not joined and may still be finishing when this returns.
        this.running = false;

        if (this.socket != null){
            this.socket.close();
        }
        this.thread.interrupt();
        this.thread = null;
        // After this isOpen reports false.
        this.socket = null;
    }
}
