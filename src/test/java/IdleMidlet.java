import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that shows nothing, so that the phone's images and fonts can be used without the game.
 */
public final class IdleMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
