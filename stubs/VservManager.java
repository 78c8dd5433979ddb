import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's SDK, which is not part of this project. It shows no ad:
 * showAtEnd() only ends the MIDlet it was given, as the SDK does after its end screen.
 */
public class VservManager {
    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet=midlet;
    }
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
