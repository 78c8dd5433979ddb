import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas.
 */
public class Main extends MIDlet {
    private FroggerCanvas canvas; // made once, shown again after a pause

    protected void startApp() {
        // startApp runs again after a pause, so the canvas, and with it the game state, is built
        // only once.
        if(canvas==null) {
            canvas=new FroggerCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
    // the canvas stops its own audio in hideNotify()
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) {
        canvas.releaseMedia();
    }
}
