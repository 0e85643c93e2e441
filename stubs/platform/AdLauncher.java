package platform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's ad and game-community launcher, which is not served: it shows no ads
 * and no community page, it reports what it was asked and returns.
 */
public class AdLauncher {
    /**
     * Set by the caller before launch: 0 the game community, 1 the ad shown at exit.
     */
    public static int mode = 0;

    public static void launch(MIDlet midlet, Canvas canvas, String appId, String gameName, String channel, int width, int height, int leftKey,
            int rightKey) {
        System.out.println("AdLauncher: mode " + mode + ", " + appId + ", " + gameName + ", " + channel + ", " + width + "x" + height
                + ", keys " + leftKey + " " + rightKey);
    }
}
