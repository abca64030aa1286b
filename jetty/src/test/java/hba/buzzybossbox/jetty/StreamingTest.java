package hba.buzzybossbox.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Streaming, discovery and the command-line programs of hba, against a running server.
 */
public class StreamingTest {

    /**
     * The server's JSON answer for Noon.wav: 16 kHz, one channel, 16-bit little-endian samples and
     * two bytes per frame.
     */
    private static final String WAV_FORMAT = "{\"encoding\": \"PCM_SIGNED\",\"sampleRate\": 16000.0,"
            + "\"sampleSizeInBits\": 16,\"channels\": 1,\"frameSize\": 2,\"frameRate\": 16000.0,\"bigEndian\": false}";

    @ClassRule
    public static ServerProcess server = new ServerProcess();

    private static String track(String path) {
        return new File(server.getRoot(), "music/" + path).getAbsolutePath();
    }

    @Test
    public void pingPongPrintsTheServersReply() throws Exception {
        String printed = ServerProcess.runMain("hba.util.PingPong");
        assertTrue(printed, printed.contains("\"mesgType\": \"PONG\""));
        // The port is the free port that ServerProcess picked with ServerSocket(0). The context
        // path is empty because the settings file mounts the web app at "/".
        assertTrue(printed, printed.contains("\"port\": " + server.port + ", \"contextPath\": \"\""));
        assertTrue(printed, printed.endsWith("exit 0"));
    }

    @Test
    public void rtpPlayerStreamsAndPlaysEachTrackItIsGiven() throws Exception {
        String printed = ServerProcess.runMain("hba.audio.RtpPlayer",
                track("Ann Arbor/Blue Hours/03 Mid.mp3"), track("Bo Carter/Red Roads/01 Dawn.flac"));

        assertTrue(printed, printed.contains("Found: "));
        assertTrue(printed, printed.endsWith("exit 0"));
        // Each two-second track is played, less what was sent before the player listened.
        Matcher played = Pattern.compile("Stand-in sound card played (\\d+) bytes of PCM_SIGNED 16000.0 Hz")
                .matcher(printed);
        for (int i = 0; i < 2; i++) {
            assertTrue(printed, played.find());
            int bytes = Integer.parseInt(played.group(1));
            // Two seconds at 16000 frames of two bytes each is at most 64000 bytes. The lower
            // bound of 8000, a quarter second, leaves room for what was sent before the player
            // listened.
            assertTrue(printed, bytes >= 8000 && bytes <= 64000);
        }
    }

    @Test
    public void rtpPlayerEndsWithItsIOExceptionOnATrackTheServerDoesNotList() throws Exception {
        String printed = ServerProcess.runMain("hba.audio.RtpPlayer", track("Nobody/none.mp3"));
        assertTrue(printed, printed.contains("Exception in thread \"main\" java.io.IOException"));
        assertTrue(printed, printed.endsWith("exit 1"));
    }

    @Test
    public void aWavStreamAnswersItsFormatAndSendsItsPacketsToThePortNamed() throws Exception {
        String wav = URLEncoder.encode(track("Bo Carter/Red Roads/03 Noon.wav"), StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0)) {
            // Without the timeout, receive would block forever if no packet came, and the 3-second
            // timeout makes it throw instead.
            socket.setSoTimeout(3000);
            assertEquals(WAV_FORMAT, server.get("/play?action=play&streamit=true&type=track&trackFile=" + wav
                    + "&port=" + socket.getLocalPort()));
            assertRtpAudio(socket);
            // Stopping the stream before the socket closes keeps the second form from starting
            // while the first is still sending.
            server.get("/play?action=stop&streamit=true");
        }
        try (DatagramSocket socket = new DatagramSocket(0)) {
            socket.setSoTimeout(3000);
            assertEquals(WAV_FORMAT, server.get("/play/start?server=stream&type=track&trackFile=" + wav
                    + "&port=" + socket.getLocalPort()));
            assertRtpAudio(socket);
            server.get("/play/stop?server=stream");
        }
    }

    private static void assertRtpAudio(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.receive(packet);
        byte[] data = packet.getData();
        // The top two bits of the first byte are the RTP version, which must be 2.
        assertEquals(2, (data[0] >> 6) & 0x03);
        // Payload type 11: one channel of 16-bit audio.
        assertEquals(11, data[1] & 0x7F);
        // The fixed RTP header is 12 bytes long, so a longer packet carries a payload.
        assertTrue(packet.getLength() > 12);
    }
}
