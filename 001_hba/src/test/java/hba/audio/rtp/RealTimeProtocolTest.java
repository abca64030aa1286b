package hba.audio.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        header.marker = true;
        header.payloadType = 11;
        header.sequenceNumber = 0xBEEF;
        header.timestamp = 0x01020304L;
        header.ssrcId = 0x0A0B0C0DL;

        byte[] buffer = new byte[20];
        assertEquals(RealTimeProtocolHeader.HEADER_MIN_LENGTH, header.addToBuffer(buffer, 0));
        RealTimeProtocolHeader back = RealTimeProtocolHeader.create(buffer);

        assertEquals(2, back.version);
        assertEquals(true, back.marker);
        assertEquals(11, back.payloadType);
        assertEquals(0xBEEF, back.sequenceNumber);
        assertEquals(0x01020304L, back.timestamp);
        assertEquals(0x0A0B0C0DL, back.ssrcId);
        assertEquals(RealTimeProtocolHeader.HEADER_MIN_LENGTH, back.size());
    }

    @Test
    public void theEndOfAStreamEndsTheReceivingLinesReads() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        int port;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        RealTimeProtocolTargetDataLine target = new RealTimeProtocolTargetDataLine(
                new DataLine.Info(TargetDataLine.class, format), port);
        target.open(format);
        RealTimeProtocolSourceDataLine source = new RealTimeProtocolSourceDataLine(
                new DataLine.Info(SourceDataLine.class, format));
        source.setDrainHostame("localhost");
        source.setDrainHostPort(port);
        source.open(format);

        byte[] audio = new byte[800];
        Arrays.fill(audio, (byte) 7);
        assertEquals(audio.length, source.write(audio, 0, audio.length));
        // Closing sends what is left, an empty packet, which tells the receiver the stream ended.
        source.close();

        byte[] received = new byte[1000];
        int count = 0;
        long end = System.currentTimeMillis() + 5000;
        int read;
        while ((read = target.read(received, count, received.length - count)) >= 0) {
            count += read;
            assertTrue("no end of stream", System.currentTimeMillis() < end);
        }
        target.close();
        assertArrayEquals(audio, Arrays.copyOf(received, count));
    }
}
