package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas, pauses and resumes it with the host, and ends when the
 * canvas asks through exitApp().
 */
public class CatMID extends MIDlet {
   static CatMID instance;
   GameCanvas canvas;

   public CatMID() {
      instance = this;
   }

   /**
    * On a resume the canvas is still current; setting it again would hide it.
    */
   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
      } else {
         this.canvas.showNotify();
      }
   }

   protected void pauseApp() {
      this.canvas.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.hideNotify();
   }

   static void exitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
