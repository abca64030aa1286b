/*
 * Checks RTP header round trips, including values with the top bit set. It checks that
 * RealTimeProtocolSourceDataLine splits a long write into numbered, timestamped packets. It also
 * checks that closing the source sends an end marker that ends a RealTimeProtocolTargetDataLine's
 * reads. Both line tests run over UDP on localhost.
 */
package hba.audio.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Test;

public class RealTimeProtocolTest {

    @Test
    public void aHeaderReadsBackAsItWasWritten() {
        RealTimeProtocolHeader header = new RealTimeProtocolHeader();
        // Every field is given a value different from its default, so a field that is not written
        // or read shows up.
        header.marker = true;
        header.payloadType = 11;
        header.sequenceNumber = 0xBEEF;
        header.timestamp = 0x01020304L;
        header.ssrcId = 0x0A0B0C0DL;

        // The buffer is larger than a header, so the return value shows how much was actually
        // written.
        byte[] buffer = new byte[20];
        assertEquals(RealTimeProtocolHeader.HEADER_MIN_LENGTH, header.addToBuffer(buffer, 0));
        RealTimeProtocolHeader back = RealTimeProtocolHeader.create(buffer);

        // Version 2 is never set by the test; it comes from the header's own default.
        assertEquals(2, back.version);
        assertEquals(true, back.marker);
        assertEquals(11, back.payloadType);
        assertEquals(0xBEEF, back.sequenceNumber);
        assertEquals(0x01020304L, back.timestamp);
        assertEquals(0x0A0B0C0DL, back.ssrcId);
        assertEquals(RealTimeProtocolHeader.HEADER_MIN_LENGTH, back.size());

        // Values with the top bit set stay positive.
        header.timestamp = 0xF1020304L;
        // Above 0x7FFFFFFF, so reading back into a signed int first would give a negative long.
        header.ssrcId = 0x8A0B0C0DL;
        header.addToBuffer(buffer, 0);
        back = RealTimeProtocolHeader.create(buffer);
        assertEquals(0xF1020304L, back.timestamp);
        assertEquals(0x8A0B0C0DL, back.ssrcId);
    }

    @Test
    public void aWriteLongerThanAPacketIsSentInPacketsEachWithItsOwnHeader() throws Exception {
        // 8000 Hz, 16-bit mono, signed, little-endian: frames of two bytes.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // Port 0 lets the system pick a free port, which the source is then pointed at.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            // A packet that is never sent fails the receive after three seconds instead of
            // hanging.
            socket.setSoTimeout(3000);
            RealTimeProtocolSourceDataLine source = new RealTimeProtocolSourceDataLine(
                    new DataLine.Info(SourceDataLine.class, format));
            source.setDrainHostname("localhost");
            source.setDrainHostPort(socket.getLocalPort());
            // 100 bytes give packets of 162 bytes: a header and 150 bytes of audio.
            source.open(format, 100);
            byte[] audio = new byte[400];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = (byte) i;
            }
            assertEquals(audio.length, source.write(audio, 0, audio.length));
            // 400 bytes of two-byte frames are 200 frames.
            assertEquals(200, source.getFramePosition());

            byte[] received = new byte[0];
            // 150 + 150 + 100 = 400, so the last packet carries the remainder.
            int[] sizes = {150, 150, 100};
            for (int i = 0; i < sizes.length; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
                socket.receive(packet);
                RealTimeProtocolHeader header = RealTimeProtocolHeader.create(packet.getData());
                assertEquals(2, header.version);
                // Sequence numbers start at 1 and rise by one per packet.
                assertEquals(i + 1, header.sequenceNumber);
                // The timestamp counts the samples sent, two bytes each.
                assertEquals((received.length + sizes[i]) / 2, header.timestamp);
                // The 12-byte header plus the payload size.
                assertEquals(sizes[i] + 12, packet.getLength());
                received = Arrays.copyOf(received, received.length + sizes[i]);
                // The payload starts after the 12-byte header and is added to the bytes received
                // so far.
                System.arraycopy(packet.getData(), 12, received, received.length - sizes[i], sizes[i]);
            }
            assertArrayEquals(audio, received);
            source.close();
        }
    }

    @Test
    public void theEndOfAStreamEndsTheReceivingLinesReads() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        int port;
        // Binds a free port only to learn its number, then frees it so the target line can bind
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        RealTimeProtocolTargetDataLine target = new RealTimeProtocolTargetDataLine(
                new DataLine.Info(TargetDataLine.class, format), port);
        target.open(format);
        RealTimeProtocolSourceDataLine source = new RealTimeProtocolSourceDataLine(
                new DataLine.Info(SourceDataLine.class, format));
        source.setDrainHostname("localhost");
        source.setDrainHostPort(port);
        source.open(format);

        byte[] audio = new byte[800];
        // Bytes of one value, so only the count received and their order can differ.
        Arrays.fill(audio, (byte) 7);
        assertEquals(audio.length, source.write(audio, 0, audio.length));
        // Closing sends what is left, an empty packet, which tells the receiver the stream ended.
        source.close();

        byte[] received = new byte[1000];
        int count = 0;
        long end = System.currentTimeMillis() + 5000;
        int read;
        // Each read takes less than a packet holds; the rest waits for the next read.
        while ((read = target.read(received, count, Math.min(300, received.length - count))) >= 0) {
            // A read of -1 ends the loop; that is the end of the stream the close signalled.
            count += read;
            // Fails rather than loops if the end never arrives.
            assertTrue("no end of stream", System.currentTimeMillis() < end);
        }
        target.close();
        assertArrayEquals(audio, Arrays.copyOf(received, count));
    }
}
