/*
 * Sends a string as an HTTP POST on its own thread and leaves the outcome in the public result
 * field, which callers read once it is no longer null. When ContentLoader.encodingEnabled is
 * false, run stores a fixed markup reply and opens no connection. Otherwise post opens the
 * connection, sets the agent and language headers and starts a 30-second timer task given this
 * thread. It then writes the body, optionally reads the reply, and in every case cancels the timer
 * and closes everything. Failures become sentinel strings: "-1" for a security refusal and "-2"
 * through cancel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one POST on its own thread. result stays null until run finishes; an IOException ends it
 * as a time-out does.
 */
public final class NetworkRequestThread extends Thread {
  /**
   * Null while running; afterwards "-1", "-2", or the reply text, which is empty when readResponse
   * is false.
   */
  public String result;
  private String postData;
  private String url;
  private boolean readResponse;

  
  public NetworkRequestThread(String postData, String url, boolean readResponse) {
    this.postData = postData;
    this.url = url;
    this.readResponse = readResponse;
  }

  
  public final void run() {
    try {
      if (!ContentLoader.encodingEnabled) {
        // Canned reply used when encodingEnabled is false, so no network access happens on this
        // path.
        result = "<te>status ok</te><wi>1</wi><w><g>Spielwerk GmbH</g>\n\nVerdiene Geld mit Deinem Spiel!\nInfos unter\n<b>www.spielwerk.example</b></w>";
      } else {
        result = post(postData, url);
      }
    } catch (IOException e) {
      // post's finally has cancelled the time-out task, so the failure is reported here
      cancel();
    }
  }

  private String post(String data, String address) throws IOException {
    DataInputStream is = null;
    DataOutputStream os = null;
    HttpConnection con = null;
    StringBuffer sb = new StringBuffer();
    
    try {
      con = (HttpConnection) Connector.open(address);
    } catch (SecurityException e) {
      // A SecurityException from Connector.open is reported as "-1", not thrown, so run stores it
      // as the result.
      return "-1";
    }

    con.setRequestMethod(HttpConnection.POST);
    String agent =
        "Profil/" + System.getProperty("microedition.profiles") + " Configuration/"
            + System.getProperty("microedition.configuration");

    // The platform name, if known, replaces the profile/configuration agent
    con.setRequestProperty("User-Agent", agent);
    if (System.getProperty("microedition.platform") != null) {
      con.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
    }

    con.setRequestProperty("Accept-Language", System.getProperty("microedition.locale"));
    
    // The timer is created for each request and fires once after 30000 ms unless the finally block
    // cancels it first.
    Timer timeout = new Timer();
    TimerTask task = new AdTask(this);
             
    try {
      timeout.schedule(task, 30000);
      
      os = con.openDataOutputStream();

      for (int i = 0; i < data.length(); i++) {
        // writeByte keeps only the low 8 bits of each char, so 'é' (233) is sent intact but '€'
        // (0x20AC) goes out as 0xAC.
        os.writeByte(data.charAt(i));
      }

      os.close();

      is = new DataInputStream(con.openInputStream());
      int ch;
      // The input stream is opened even when the reply is not wanted, so the exchange completes
      // but result ends up "".
      if (readResponse){
        while ((ch = is.read()) != -1) {
          // Each byte becomes one char, so multi-byte UTF-8 sequences are not decoded.
          sb.append((char) ch);
        }
      }
      is.close();
    } finally {
      // Each close sits in its own try so that one failing close does not skip the others; any
      // exceptions are discarded.
      try {
        timeout.cancel();
        if (con != null)
            con.close();
      } catch (Exception e) {
      }

      try {
        if (is != null)
        is.close();
      } catch (Exception e) {
      }

      try {
        if (os != null)
        os.close();
      } catch (Exception e) {
      }
    }

    return sb.toString();
  }

  /**
   * Public, so the timer task or another caller can force the "-2" result; it overwrites any
   * earlier value.
   */
  public final void cancel() {
    result = "-2";
  }
}
