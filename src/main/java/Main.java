/*
 * Starts the game: builds the canvas for this MIDlet's display, and on each start shows it and
 * runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public GameCanvas canvas;
    public Display display;
    public Thread thread;

    public Main() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
    }

    public final void startApp() {
        thread = new Thread(this.canvas);
        display.setCurrent(canvas);
        thread.start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }


}
