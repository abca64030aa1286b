package hba.audio.rtp;

/**
 * Represents the header of a RTP data packet.
 */
public class RealTimeProtocolHeader {

    /**
     * The smallest header length without CSRCs, in bytes.
     */
    public static final int HEADER_MIN_LENGTH = 12;

    /**
     * Unsigned wire fields are held in wider types: the 16-bit sequence number in an int, and the
     * 32-bit timestamp and SSRC in longs.
     */
    public short version = 0;

    public boolean padding = false;

    public boolean extension = false;

    public short csrcCount = 0;

    public boolean marker = false;

    public short payloadType = 0;

    public int sequenceNumber = 0;

    public long timestamp = 0;

    public long ssrcId = 0;

    /**
     * Read only by toBytes(), which needs at least csrcCount entries when this is not null.
     */
    public int[] csrcIds = null;

    /**
     * This is used by the sender to get a smooth data transmission.
     * Should the disired 'step' not fit into the packet, it will be sent
     * earlier, thus yielding a shorter time for this step.
     */
    public int timeStepMS = 0;

    /**
     * Creates a new <code>RealTimeProtocolHeader</code>.
     */
    public RealTimeProtocolHeader() {
        super();
    }

    /**
     * Creates a <code>RealTimeProtocolHeader</code> from the given
     * buffer.
     * @param buffer by value.
     * @return The header. Note, that this method does not check whether the
     * buffer holds a valid RTP package.
     */
    public static RealTimeProtocolHeader create(byte[] buffer) {
        // Reads only the fixed 12 bytes, so the buffer must hold at least that many; csrcIds stays
        // null even when csrcCount is above 0.
        RealTimeProtocolHeader header = new RealTimeProtocolHeader();
        header.version = (short) ((buffer[0] >> 6) & 0x03);
        header.padding = (buffer[0] & 0x20) == 0x20;
        header.extension = (buffer[0] & 0x10) == 0x10;
        header.csrcCount = (short) ((buffer[0]) & 0x0F);
        header.marker = (buffer[1] & 0x80) == 0x80;
        header.payloadType = (short) ((buffer[1]) & 0x7F);
        // Each byte is masked after shifting to drop the sign extension Java gives negative bytes.
        header.sequenceNumber = ((buffer[2] << 8) & 0xFF00);
        header.sequenceNumber |= (buffer[3] & 0x00FF);
        // The long mask keeps bit 31 from making the timestamp negative.
        header.timestamp = ((buffer[4] << 24) & 0xFF000000L);
        header.timestamp |= ((buffer[5] << 16) & 0x00FF0000);
        header.timestamp |= ((buffer[6] << 8) & 0x0000FF00);
        header.timestamp |= (buffer[7] & 0x000000FF);
        header.ssrcId = ((buffer[8] << 24) & 0xFF000000L);
        header.ssrcId |= ((buffer[9] << 16) & 0x00FF0000);
        header.ssrcId |= ((buffer[10] << 8) & 0x0000FF00);
        header.ssrcId |= (buffer[11] & 0x000000FF);

        return header;
    }

    /**
     * Returns the header length in bytes.
     * @return the header length in bytes.
     */
    public int size() {
        // Two CSRCs give 12 + 2 * 4 = 20 bytes.
        return HEADER_MIN_LENGTH + csrcCount * 4;
    }

    /**
     * Converts this object to an RTP buffer.
     * @return the header as bytes.
     */
    public byte[] toBytes() {
        byte[] buffer;
        buffer = new byte[HEADER_MIN_LENGTH + (csrcCount * 4)];
        // 0x80 writes version 2 whatever the version field holds.
        buffer[0] = (byte) 0x80;
        if (padding) {
            buffer[0] |= 0x20;
        }
        if (extension) {
            buffer[0] |= 0x10;
        }
        // The low four bits are still zero here, so adding gives the same result as OR-ing.
        buffer[0] += (byte) (csrcCount & 0x0F);

        if (marker) {
            buffer[1] = (byte) ((payloadType & 0x7F) | 0x80);
        } else {
            buffer[1] = (byte) (payloadType & 0x7F);
        }

        buffer[2] = (byte) ((sequenceNumber >> 8) & 0xFF);
        buffer[3] = (byte) (sequenceNumber & 0xFF);


        buffer[4] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[5] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[6] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[7] = (byte) (timestamp & 0xFF);


        buffer[8] = (byte) ((ssrcId >> 24) & 0xFF);
        buffer[9] = (byte) ((ssrcId >> 16) & 0xFF);
        buffer[10] = (byte) ((ssrcId >> 8) & 0xFF);
        buffer[11] = (byte) (ssrcId & 0xFF);

        // When csrcIds is null, the CSRC bytes are left as zero.
        if (csrcIds != null) {
            for (int i = 0; i < csrcCount; i++) {
                buffer[12 + (i * 4)] = (byte) ((csrcIds[i] >> 24) & 0xFF);
                buffer[13 + (i * 4)] = (byte) ((csrcIds[i] >> 16) & 0xFF);
                buffer[14 + (i * 4)] = (byte) ((csrcIds[i] >> 8) & 0xFF);
                buffer[15 + (i * 4)] = (byte) (csrcIds[i] & 0xFF);
            }
        }
        return buffer;
    }

    /**
     * Adds this header to the given buffer.
     * @param buffer The buffer.
     * @param off The offset.
     * @return The number of bytes added to the buffer.
     */
    public int addToBuffer(byte[] buffer, int off) {
        // The buffer must have size() bytes free from off.
        byte[] header = toBytes();
        for (int i = 0; i < size(); i++) {
            buffer[i + off] = header[i];
        }
        return size();
    }

    /**
     * Returns a <code>String</code> representation of this object.
     * @return a <code>String</code> representation of this object.
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Version: " + version + "\n");
        str.append("Padding: " + padding + "\n");
        str.append("Extension: " + extension + "\n");
        str.append("CSRC Count: " + csrcCount + "\n");
        str.append("Marker: " + marker + "\n");
        str.append("Payload Type: " + payloadType + "\n");
        str.append("Sequence Number: " + sequenceNumber + "\n");
        str.append("Timestamp: " + timestamp + "\n");
        str.append("SSRC Id: " + ssrcId + "\n");
        return str.toString();
    }
}
