/*
 * Shows a small panel that looks for a discovery server on the local network and then offers a
 * button that opens that server's page. `init` loads the icons and starts a worker thread. The
 * worker waits two seconds, calls `PingPong.ping`, parses the JSON reply into an http URL and
 * hands it to the panel. Meanwhile `init` builds the panel on the event-dispatch thread with
 * `invokeAndWait`. The two threads share the `gui` and `infoImage` fields. On failure, the worker
 * shows the error text instead, with the warning icon for network and parse errors.
 */
package hba.util;

import java.applet.AppletContext;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class PingApplet extends JApplet{
    URL baseUrl = null;
    ImageIcon waitImage = null;
    ImageIcon warningImage = null;
    /**
     * Icon that `setInfo` displays; the worker swaps it before calling `setInfo`, so the same
     * method shows either the spinner or the warning.
     */
    ImageIcon infoImage = null;
    
    private MulticastSocket socket;
    private int port = 5000;
    private String address = "229.16.100.10";
    private String serverName = "Buzzy-Boss-Box";
    private int serverPort = 8080;
    
    /**
     * Stays null until `createGUI` runs on the event-dispatch thread; the worker checks it, so a
     * result that arrives before the panel exists is silently dropped.
     */
    GUI gui = null;
    
    /**
     * Three-row grid: icon, status text, and a button that stays hidden until a server link is
     * set.
     */
    private class GUI extends JPanel {
        AppletContext context;
        JLabel infoLabel;
        JLabel imageLabel;
        JButton nextPageButton;
        URL nextPageUrl = null;
        
        public GUI(AppletContext context) {
            this.context = context;
            
            JPanel panel = new JPanel(new GridLayout(3,1));
            imageLabel = new JLabel();
            imageLabel.setIcon(infoImage);
            panel.add(imageLabel);
            
            infoLabel = new JLabel("Looking for a Buzzy Boss Box Server");
            panel.add(infoLabel);
            
            nextPageButton = new JButton();
            nextPageButton.addActionListener(new MyActionListener());
            nextPageButton.setVisible(false);
            panel.add(nextPageButton);
            
            add(panel);
        }
        
        public void setInfo(String msg) {
            imageLabel.setIcon(infoImage);
            infoLabel.setText(msg);
            
            repaint();
        }
        
        /**
         * The URL is parsed first, so a malformed address throws before any widget changes; on
         * success the icon is hidden and the button is labelled with the server's name.
         */
        public void setServerLink(String urlStr, String name) throws MalformedURLException {
            nextPageUrl = new URL(urlStr);
            
            imageLabel.setVisible(false);
            infoLabel.setText("<html><body><p>A Buzzy Boss Box was found!<br/>Click on the below button</p></body></html>");
            nextPageButton.setText(name);
            nextPageButton.setVisible(true);
            
            PingApplet.this.repaint();
        }
        
        class MyActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // "_self" replaces the page holding the applet with the server page rather than
                // opening a new window.
                context.showDocument(nextPageUrl, "_self");
            }
        }
    }
    
    private void createGUI() {
        gui = new GUI(getAppletContext());
        gui.setOpaque(true); //content panes must be opaque
        setContentPane(gui);
        repaint();
    }
    
    public void init() {
        // Paths are resolved relative to this class's package directory.
        URL imgUrl = getClass().getResource("images/icon_waiting.gif");
        // The waiting image doubles as the initial info image, so the spinner shows while the
        // search runs.
        infoImage = waitImage = new ImageIcon(imgUrl);
        
        imgUrl = getClass().getResource("images/warning.jpg");
        warningImage = new ImageIcon(imgUrl);
        
        Thread thread = new Thread(new Runnable(){
            public void run() {
                String msg = null;
                try {
                    // The pause gives `createGUI` time to set `gui`, since results are only shown
                    // when `gui` is non-null.
                    Thread.sleep(2000);
                    PingPong pingPong = new PingPong();
                    // The address is only printed, so a machine without one still pings.
                    try {
                        String localIp = PingPong.getLocalAddress();
                        System.out.println("Local Ip: " + localIp);
                    } catch (IOException ex) {
                        Logger.getLogger(PingApplet.class.getName()).log(Level.WARNING, null, ex);
                    }
                    msg = pingPong.ping();
                    // On success no icon is wanted; `setServerLink` hides the image label anyway.
                    infoImage = null;
                    JSONObject json = new JSONObject(msg);
                    String serverAddr = json.getString("ipaddr");
                    int serverPort = json.getInt("port");
                    final String serverContextPath = json.getString("contextPath");
                    String serverName = json.getString("name");
                    String nextPageUrl = "http://" + serverAddr + ":" + serverPort + "/" + serverContextPath;
                    
                    // Clearing `msg` makes the final `setInfo` call skip, so the server link is
                    // not overwritten by text.
                    msg = null;
                    if(gui != null) gui.setServerLink(nextPageUrl, serverName);
                } catch (IOException ex) {
                    Logger.getLogger(PingApplet.class.getName()).log(Level.SEVERE, null, ex);
                    msg = ex.getMessage();
                    infoImage = warningImage;
                } catch (JSONException ex) {
                    Logger.getLogger(PingApplet.class.getName()).log(Level.SEVERE, null, ex);
                    msg = ex.getMessage();
                    infoImage = warningImage;
                } catch (InterruptedException ex) {
                    Logger.getLogger(PingApplet.class.getName()).log(Level.SEVERE, null, ex);
                    msg = ex.getMessage();
                }
                if(gui != null && msg != null) gui.setInfo(msg);
            }
        });
        thread.start();
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        try {
            // Blocks `init` until the panel is built and installed as the content pane.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createGUI();
                }
            });
        } catch (InterruptedException ex) {
            Logger.getLogger(PingApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(PingApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void destroy() {
    }
}
