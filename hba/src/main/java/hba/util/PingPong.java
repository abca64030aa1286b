/*
 * Finds a server on the local network by multicast, with a client side and a server side. The
 * client's `ping` sends a PING datagram to a fixed group and port, then waits for one reply with a
 * growing timeout and returns its text. `createPingPong` turns such a reply into an instance
 * holding the server's address, port, context path and name. The server side is `run`, started on
 * its own thread by `startThread`, which answers each received datagram with a PONG JSON
 * describing this machine. `stopThread` ends it by closing the shared socket. `getLocalAddress`
 * chooses the IPv4 address that is advertised.
 */
package hba.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PingPong implements Runnable {
    /**
     * Created lazily by the first `getSingletonInstance` call.
     */
    private static PingPong singletonInstance = null;
    
    /**
     * Shared between `ping` or `run` and `stopThread`, which closes it to unblock a pending
     * receive.
     */
    private MulticastSocket socket;
    private int pingPongPort = 5000;
    private String pingPongAddress = "229.16.100.10";
    private String serverName = "Buzzy-Boss-Box";
    /**
     * Advertised as-is in each PONG, so it reads 0 unless `setServerPort` is called before the
     * thread starts.
     */
    private int serverPort = 0;
    /**
     * Filled only by `createPingPong` from a received reply.
     */
    private String serverAddress = null;
    private String serverContextPath = "/";
    private boolean running = false;
    
    private Thread thread = null;
    
    public PingPong() {
        
    }
    
    public void setPingPongPort(int port) {
        pingPongPort = port;
    }
    
    public void setServerPort(int port) {
        serverPort = port;
    }
    
    public int getServerPort() {
        return serverPort;
    }
    
    public void setServerContextPath(String path) {
        serverContextPath = path;
    }
    
    public String getServerContextPath() {
        return serverContextPath;
    }
    
    public String getServerAddress() {
        return serverAddress;
    }
    
    public String getServerName() {
        return serverName;
    }
    
    public static PingPong getSingletonInstance() {
        if(singletonInstance == null)
            singletonInstance = new PingPong();
        return singletonInstance;
    }
    
    
    public String ping() throws IOException {
        int timeout=100;
        int timeSinceFirstTransmission=0;
        try {
            // An unbound socket gets an ephemeral port; the server replies by unicast to that
            // port.
            socket = new MulticastSocket();
            InetAddress add = InetAddress.getByName(pingPongAddress);
            socket.joinGroup(add);
            
            while(true) {
                // The PING is resent on every loop pass, so each timeout triggers a fresh request.
                byte[] message = "{\"mesgType\": \"PING\"}".getBytes();
                DatagramPacket packet = new DatagramPacket(message, message.length, add, pingPongPort);
                socket.send(packet);
                
                // Sized for the largest possible UDP payload so a reply is not truncated.
                message = new byte[65535];
                DatagramPacket replyPacket = new DatagramPacket(message, message.length);
                socket.setSoTimeout(timeout);

                try {
                    socket.receive(replyPacket);
                }
                catch(SocketTimeoutException ex)  {
                    // back off exponentially and give up after roughly 9.5 seconds
                    if(timeout<1600) {
                        timeout*=2;
                    }

                    // The sum adds the already doubled value: 200, 600, 1400, 3000, then +1600
                    // each, passing 9500 at 11000 after nine timeouts. The actual receive waits
                    // were 100+200+400+800+1600×5 = 9500 ms.
                    timeSinceFirstTransmission+=timeout;
                    if(timeSinceFirstTransmission>9500) {
                        throw ex;
                    }

                    continue;
                }

                // Only the received length is decoded, not the whole 64 KB buffer.
                return new String(message, 0, replyPacket.getLength(), "UTF-8");
            }
        }
        finally {
            // Runs on both the return and the rethrown timeout, so every ping opens and closes its
            // own socket.
            socket.close();
        }
    }
    
    
    public static String getLocalAddress() throws IOException {
        InetAddress addr = InetAddress.getLocalHost();
        if(!addr.getHostAddress().equals("127.0.0.1"))
            return addr.getHostAddress();
        ArrayList<String> localAddresses = new ArrayList<String>();
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netint : Collections.list(nets)) {
            Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
            System.out.printf("Display name: %s\n", netint.getDisplayName());
            System.out.printf("Name: %s\n", netint.getName());
            if(! netint.getName().startsWith("eth"))
                continue;
            for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                System.out.printf("InetAddress: %s\n", inetAddress);
                localAddresses.add(inetAddress.getHostAddress());
            }
        }
        
        for (String ipAddr : localAddresses) {
            // A colon marks an IPv6 literal.
            if(ipAddr.contains(":")) continue;
            if("127.0.0.1".equals(ipAddr)) continue;
            return ipAddr;
        }
        throw new IOException("No local IP address was found");
    }
    
    /**
     * Any running responder is stopped first, so at most one thread owned by this instance serves
     * pings.
     */
    public void startThread() {
        if(thread != null)
            stopThread();
        thread=new Thread(this,"Ping-Pong");
        thread.start();
        
    }
    public void stopThread() {
        // Clearing the flag alone would not wake a thread blocked in receive; closing the socket
        // makes receive throw, which ends `run`.
        running=false;
        if(thread==null) return;
        
        if(socket != null)
            socket.close();
        thread.interrupt();
        thread=null;
    }
    
    public boolean isRunning() { return running; }
    
    public void run() {
        running=true;
        byte[] buffer = new byte[65535];
        try {
            // Bound to the group port so it receives the PINGs that clients send to the group.
            socket = new MulticastSocket(pingPongPort);
            InetAddress add = InetAddress.getByName(pingPongAddress);
            socket.joinGroup(add);
            
            // Looked up once; a lookup failure throws before the loop and stops the responder.
            String localIpAddress = getLocalAddress();
            
            while(running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, add, pingPongPort);
                
                // `receive` fills the packet with the sender's address and port, which are used as
                // the reply target.
                socket.receive(packet);
                
                InetAddress client = packet.getAddress();
                int clientPort = packet.getPort();
                // Field order and keys match what `createPingPong` and the applet read: ipaddr,
                // port, contextPath, name.
                String messg = "{\"mesgType\": \"PONG\", \"ipaddr\": \"" + localIpAddress + "\", \"port\": " + serverPort + ", \"contextPath\": \"" + serverContextPath + "\", \"name\": \"" + serverName + "\"}";
                buffer = messg.getBytes();
                
                packet = new DatagramPacket(buffer, buffer.length, client, clientPort);
                socket.send(packet);
            }
        } catch (IOException ex) {
            Logger.getLogger(PingPong.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            socket.close();
        }
    }
    
    /**
     * Returns null when the text is not JSON or lacks any of the four keys, since `getString` and
     * `getInt` throw on a missing key.
     */
    public static PingPong createPingPong(String json) {
        PingPong pingPong = new PingPong();
        
        try {
            JSONObject jsonObj = new JSONObject(json);
            pingPong.serverAddress = jsonObj.getString("ipaddr");
            pingPong.serverPort = jsonObj.getInt("port");
            pingPong.serverContextPath = jsonObj.getString("contextPath");
            pingPong.serverName = jsonObj.getString("name");
            
            return pingPong;
        } catch (JSONException ex) {
            Logger.getLogger(PingPong.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Manual test of the client side: it prints the local address, pings once and parses the
     * reply.
     */
    public static void main( String[] args ) throws Exception {
        PingPong pingPong = new PingPong();
        
        // The address is only printed, so a machine without one still pings.
        try {
            String localIp = getLocalAddress();
            System.out.println("Local Ip: " + localIp);
        } catch (IOException ex) {
            Logger.getLogger(PingPong.class.getName()).log(Level.WARNING, null, ex);
        }
        String resp = pingPong.ping();
        System.out.println("Frsom server: " + resp);
        pingPong = createPingPong(resp);
    }
}
