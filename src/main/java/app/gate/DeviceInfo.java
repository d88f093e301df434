/*
 * Reports the screen size by asking one empty Canvas for its width and height; the Canvas is
 * created on first use and kept in a static field.
 */
package app.gate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen size, as a full canvas sees it.
 */
public class DeviceInfo {
   private static Canvas probe;

   private static Canvas probe() {
      if(probe == null) {
         probe = new Canvas() {
            protected void paint(Graphics g) {
            }
         };
      }

      return probe;
   }

   public static int width() {
      return probe().getWidth();
   }

   public static int height() {
      return probe().getHeight();
   }
}
