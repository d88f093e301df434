package app.gate;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * What the gate needs of the MIDlet that hosts it. The host sets midlet (and appId), registers a
 * RecordHandler for each entry type it shows, then calls AccessGate.install().
 */
public class MidletHost {
   public static Cacheable gate;
   public static MIDlet midlet;
   public static int appId;
   private static Hashtable handlers = new Hashtable();
   private static Displayable hidden;
   private static Form shown;

   public static void registerHandler(int type, RecordHandler handler) {
      handlers.put(new Integer(type), handler);
   }

   public static RecordHandler handlerFor(int type) {
      return (RecordHandler)handlers.get(new Integer(type));
   }

   // Shows an alert and waits until it is gone; then next, or the screen before, is current.
   public static void showMessage(String text, Displayable next) {
      Display display = Display.getDisplay(midlet);
      Alert alert = new Alert(null, text, null, AlertType.INFO);
      alert.setTimeout(3000);
      if(next == null) {
         next = display.getCurrent();
      }

      if(next != null) {
         display.setCurrent(alert, next);
      } else {
         display.setCurrent(alert);
      }

      try {
         Thread.sleep(200);
         while(alert.isShown()) {
            Thread.sleep(100);
         }
      } catch (InterruptedException ex) {
      }
   }

   // Shows the form; the screen it covers is kept for dismissForm.
   public static void showForm(Form form) {
      Display display = Display.getDisplay(midlet);
      Displayable current = display.getCurrent();
      if(shown == null || current != shown) {
         hidden = current;
      }

      shown = form;
      display.setCurrent(form);
   }

   public static void dismissForm() {
      shown = null;
      if(hidden != null) {
         Display.getDisplay(midlet).setCurrent(hidden);
      }
   }

   // A socket to the sponsor server named by the app property Gate-Server (host:port).
   public static StreamConnection connect() throws IOException {
      return (StreamConnection)Connector.open("socket://" + midlet.getAppProperty("Gate-Server"));
   }

   public static void openUrl(String url) {
      try {
         midlet.platformRequest(url);
      } catch (Exception ex) {
      }
   }

   // Two hex digits a byte, so the text is safe in a URL.
   public static String encode(byte[] data) {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < data.length; ++i) {
         sb.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
      }

      return sb.toString();
   }

   public static void skip(DataInputStream ds, int n) throws IOException {
      ds.readFully(new byte[n]);
   }
}
