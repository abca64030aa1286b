/*
 * An applet that streams one track through an RtpPlayer. init reads the "track" and "port"
 * parameters, builds the player, and points it at the host, port and context path of the applet's
 * document URL. It then builds Stop, Pause and Resume buttons and starts playback on its own
 * thread. Button clicks reach the player through action-command strings, and destroy stops the
 * player.
 */
package hba.audio;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;

public class RtpAppletPlayer extends JApplet {

  private static String STOP_COMMAND = "stop";
  private static String PAUSE_COMMAND = "pause";
  private static String RESUME_COMMAND = "resume";
  RtpPlayer player=null;
  String trackFile=null;
  /**
   * Kept when the "port" parameter is absent or not a number.
   */
  int rtpPort=5004;

  /**
   * Takes the path of the document URL and returns the segment from the first relevant slash up to
   * the next slash, or up to the last slash for "file:" paths. For example, "/hba/player.html"
   * gives start 0 and end 4, which yields "/hba".
   */
  private String getContentRoot(URL url)
  {
    String contentPath = url.getPath();
    int start = 0, end = 0;

    start = contentPath.indexOf( "http://" );
    if ( start > -1 )
    {
      start = contentPath.indexOf( "/", start + 8 );
    }
    else
    {
      start = contentPath.indexOf( "https://" );
      if ( start > -1 )
      {
        start = contentPath.indexOf( "/", start + 9 );
      }
      else
      {
        start = contentPath.indexOf( "/" );
      }
    }

    if ( start > -1 )
    {
      if ( contentPath.startsWith( "file:" ) )
      {
        end = contentPath.lastIndexOf( "/" );
      }
      else
      {
        end = contentPath.indexOf( "/", start + 1 );
      }
    }

    if ( end > -1 )
      contentPath = contentPath.substring( start, end );
    else
      contentPath = "";

    return contentPath;
  }

  private void createGUI()
  {
    JPanel rootPanel = new JPanel( new BorderLayout() );

    // Zero rows lets the grid add rows as needed, with three columns, so the three buttons sit on
    // one row.
    JPanel panel = new JPanel( new GridLayout( 0, 3 ) );
    GUIActionListener actionListener = new GUIActionListener();

    JButton button = new JButton( "Stop" );
    button.setActionCommand( STOP_COMMAND );
    button.addActionListener( actionListener );
    panel.add( button );

    button = new JButton( "Pause" );
    button.setActionCommand( PAUSE_COMMAND );
    button.addActionListener( actionListener );
    panel.add( button );

    button = new JButton( "Resume" );
    button.setActionCommand( RESUME_COMMAND );
    button.addActionListener( actionListener );
    panel.add( button );

    rootPanel.add( panel, BorderLayout.SOUTH );

    rootPanel.setOpaque( true );
    setContentPane( rootPanel );

    // Playback runs on its own thread so that createGUI and init return without waiting for play
    // to finish.
    Thread thread = new Thread( new Runnable()
    {

      public void run()
      {
        try
        {
          player.play( trackFile );
        }
        catch ( IOException ex )
        {
          Logger.getLogger( RtpAppletPlayer.class.getName() ).log( Level.SEVERE,
              null, ex );
        }
      }
    } );
    thread.start();
  }

  @Override
  public void init() {
    trackFile = getParameter("track");

    if (trackFile == null) {
      // Falls back to a fixed local path when the page supplies no track.
      trackFile = "D:\\Music\\30 Seconds To Mars - This Is War\\05 100 Suns.mp3";
      System.out.println("The track paramter was null!!!!!!!");
    }

    String rtpPortStr = getParameter("port");
    if (rtpPortStr != null) {
      try {
        rtpPort = Integer.parseInt(rtpPortStr);
      } catch (NumberFormatException ex) {}
    }

    System.out.println("Track to play: " + trackFile);
    player = new RtpPlayer( rtpPort );

    URL url = this.getDocumentBase();
    // The server address is taken from the page the applet came from; getPort gives -1 when the
    // URL names no port.
    player.buzzyBossBoxServerAddr = url.getHost();
    player.buzzyBossBoxServerPort = url.getPort();
    player.buzzyBossBoxContextPath = this.getContentRoot( url );

    System.out.println( "Applet URL: " + player.buzzyBossBoxServerAddr + ":" +
        player.buzzyBossBoxServerPort + "/" + player.buzzyBossBoxContextPath );

    
    createGUI();
  }

  @Override
  public void destroy() {
    try {
      player.stop();
    } catch (IOException ex) {
      Logger.getLogger(RtpAppletPlayer.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Matches the action command set on each button, and any IOException from the player is logged,
   * not thrown.
   */
  private class GUIActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {

        if (RtpAppletPlayer.STOP_COMMAND.equals(e.getActionCommand())) {
          player.stop();
        } else if (RtpAppletPlayer.PAUSE_COMMAND.equals(e.getActionCommand())) {
          player.pause();
        } else if (RtpAppletPlayer.RESUME_COMMAND.equals(e.getActionCommand())) {
          player.resume();
        }

      } catch (IOException ex) {
        Logger.getLogger(GUIActionListener.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

}
